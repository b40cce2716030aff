package org.elvefen.authv2.data

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale
import org.elvefen.authv2.domain.CountrySelection

class AndroidDefaultCountryResolver(context: Context) {
  private val applicationContext: Context = context.applicationContext

  fun resolve(locale: Locale = Locale.getDefault()): CountrySelection {
    // The as? cast gives null when the service is missing, so both telephony candidates become
    // null.
    val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Candidates are listed network country, then SIM country, then locale country, and null
    // entries are dropped.
    return CountryCatalog.default(
      preferredRegions = listOfNotNull(
        safeRegion(telephonyManager) { it.networkCountryIso },
        safeRegion(telephonyManager) { it.simCountryIso },
        locale.country
      ),
      locale = locale
    )
  }

  // Returns the trimmed region, or null if it is blank or reading it throws.
  private fun safeRegion(
    telephonyManager: TelephonyManager?,
    block: (TelephonyManager) -> String?
  ): String? {
    if (telephonyManager == null) {
      return null
    }
    return try {
      block(telephonyManager)?.trim()?.takeIf { it.isNotEmpty() }
    } catch (e: Throwable) {
      null
    }
  }
}
