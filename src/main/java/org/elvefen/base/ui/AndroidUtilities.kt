package org.elvefen.base.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * Screen-size and text helpers shared by the social layer's views.
 */
object AndroidUtilities {
    /** The display density; 1 until [checkDisplaySize] has read the real one. */
    @JvmStatic
    @Volatile
    var density: Float = 1f
        private set

    private val typefaceCache = HashMap<String, Typeface>()

    /** Combining marks allowed on one character; longer runs ("zalgo" text) are cut to this. */
    private const val MAX_COMBINING_MARKS = 2

    /** Reads the display density from [context] (call again after a configuration change). */
    @JvmStatic
    fun checkDisplaySize(context: Context, newConfiguration: Configuration?) {
        density = context.resources.displayMetrics.density
    }

    /** [value] dp in pixels at the density last read by [checkDisplaySize], rounded up; 0 stays 0. */
    @JvmStatic
    fun dp(value: Float): Int = if (value == 0f) 0 else ceil(density * value).toInt()

    /** [value] dp in pixels at [context]'s own density, rounded up; 0 stays 0. */
    @JvmStatic
    fun newDp(context: Context, value: Float): Int =
        if (value == 0f) 0 else ceil(context.resources.displayMetrics.density * value).toInt()

    @JvmStatic
    fun newDp(context: Context, value: Int): Int = newDp(context, value.toFloat())

    /** The typeface in the app's assets at [assetPath], loaded once and then shared. */
    @JvmStatic
    fun getTypeface(assetPath: String): Typeface = synchronized(typefaceCache) {
        typefaceCache.getOrPut(assetPath) {
            Typeface.createFromAsset(ApplicationDependencies.getApplication().assets, assetPath)
        }
    }

    /**
     * [text] with every run of combining marks on one character cut to [MAX_COMBINING_MARKS], so
     * stacked diacritics can't draw over neighbouring lines.
     */
    @JvmStatic
    fun getSafeString(text: CharSequence): CharSequence {
        val source = text.toString()
        val out = StringBuilder(source.length)
        var marks = 0
        for (ch in source) {
            if (Character.getType(ch) == Character.NON_SPACING_MARK.toInt() ||
                Character.getType(ch) == Character.ENCLOSING_MARK.toInt()
            ) {
                if (++marks > MAX_COMBINING_MARKS) continue
            } else {
                marks = 0
            }
            out.append(ch)
        }
        return if (out.length == source.length) text else out.toString()
    }

    /** This device as reported with the account: its id, locale, time zone, model and OS, and environment. */
    @JvmStatic
    fun getDeviceInfo(context: Context): UserDeviceInfo {
        val meta = DeviceMeta(
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            version = Build.VERSION.RELEASE,
        )
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        val envAttributes = listOf(
            EnvAttribute("os", listOf("Android", Build.VERSION.RELEASE)),
            EnvAttribute("sdk_int", listOf(Build.VERSION.SDK_INT.toString())),
            EnvAttribute("abis", Build.SUPPORTED_ABIS.toList()),
            EnvAttribute("app_version", listOfNotNull(appVersion)),
        )
        return UserDeviceInfo(DeviceInfo(MobileDeviceInfo(deviceId, meta), envAttributes))
    }

    data class UserDeviceInfo(val deviceInfo: DeviceInfo)

    data class DeviceInfo(val mobile: MobileDeviceInfo?, val envAttributes: List<EnvAttribute>?)

    data class MobileDeviceInfo(val deviceId: String?, val meta: DeviceMeta?)

    data class DeviceMeta(val locale: String?, val timezone: String?, val model: String?, val version: String?)

    data class EnvAttribute(val name: String?, val values: List<String>?)
}
