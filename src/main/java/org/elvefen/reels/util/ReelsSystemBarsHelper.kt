/*
 * Switches an activity's system bars between a dark reels look and the app's default look.
 * applyReelsMode asks for light bar icons and paints the bars black. restoreDefaultMode chooses
 * icon contrast from the night-mode flag and paints the bars with a background color. From API 35
 * on, the status bar color is not set; instead the content view's top padding is managed, so in
 * reels mode content runs under the status bar and in default mode it is padded below it. The
 * helper keeps no state between calls.
 */
package org.elvefen.reels.util

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.thoughtcrime.securesms.R

class ReelsSystemBarsHelper {

    fun applyReelsMode(activity: Activity) {
        val window = activity.window
        // lightBars = false gives light icons, which stay readable on the black bars set below.
        setBarAppearance(window, lightBars = false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setContentTopPadding(activity, skipTop = true)
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.BLACK
        }

        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.BLACK
    }

    @Suppress("DEPRECATION")
    fun restoreDefaultMode(activity: Activity) {
        val window = activity.window
        val lightTheme = isLightTheme(activity)
        setBarAppearance(window, lightBars = lightTheme)

        val bgColor = ContextCompat.getColor(activity, R.color.link_color_background)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setContentTopPadding(activity, skipTop = false)
        } else {
            window.statusBarColor = bgColor
        }

        window.navigationBarColor = bgColor
    }

    fun release() {}

    private fun setBarAppearance(window: Window, lightBars: Boolean) {
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.isAppearanceLightStatusBars = lightBars
        ctrl.isAppearanceLightNavigationBars = lightBars
    }

    private fun setContentTopPadding(activity: Activity, skipTop: Boolean) {
        // Without a content view there is nothing to pad, so both the padding and the insets
        // listener are skipped.
        val content = activity.findViewById<View>(android.R.id.content) ?: return

        val insets: Insets? = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
        // Applies the top padding straight away from the current root insets, because the listener
        // below only runs on a later insets dispatch. If no insets are available yet, the top
        // falls back to 0.
        content.setPadding(
            content.paddingLeft,
            if (!skipTop && insets != null) insets.top else 0,
            content.paddingRight,
            content.paddingBottom,
        )

        // This replaces any earlier listener on the content view, so the most recent call's
        // skipTop applies. Each dispatch pads all four sides from the system bars, except the top
        // in reels mode.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                bars.left,
                if (skipTop) 0 else bars.top,
                bars.right,
                bars.bottom,
            )
            // Returning CONSUMED keeps the insets from reaching the content's children, so they do
            // not pad for the bars a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun isLightTheme(activity: Activity): Boolean {
        // Any value other than YES, including undefined, counts as light; for example,
        // UI_MODE_NIGHT_NO gives dark icons on the background color.
        val nightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode != Configuration.UI_MODE_NIGHT_YES
    }
}
