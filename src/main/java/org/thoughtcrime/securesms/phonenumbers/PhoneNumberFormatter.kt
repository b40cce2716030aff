package org.thoughtcrime.securesms.phonenumbers

import android.content.Context
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Formats phone numbers for display (stands in for the missing host class): numbers of the
 * device's own country in national form, others in international form.
 */
class PhoneNumberFormatter private constructor(private val localCountryCode: Int) {

  private val util = PhoneNumberUtil.getInstance()

  /** The number formatted for display, or the input as given when it does not parse. */
  fun format(e164: String?): String {
    if (e164.isNullOrBlank()) return e164.orEmpty()
    return try {
      val number = util.parse(e164, null)
      val format = if (number.countryCode == localCountryCode) PhoneNumberUtil.PhoneNumberFormat.NATIONAL else PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
      util.format(number, format)
    } catch (e: NumberParseException) {
      e164
    }
  }

  companion object {
    @JvmStatic
    fun get(context: Context): PhoneNumberFormatter {
      val region = context.resources.configuration.locales[0].country.ifEmpty { Locale.getDefault().country }
      return PhoneNumberFormatter(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region))
    }
  }
}
