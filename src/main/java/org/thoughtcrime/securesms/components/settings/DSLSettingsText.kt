package org.thoughtcrime.securesms.components.settings

import android.content.Context
import androidx.annotation.StringRes

/** A text of the settings DSL, given as a string resource or as text (stands in for the missing host class). */
class DSLSettingsText private constructor(
  @StringRes private val textId: Int,
  private val text: CharSequence?
) {

  fun resolve(context: Context): CharSequence = text ?: context.getString(textId)

  override fun equals(other: Any?): Boolean = other is DSLSettingsText && other.textId == textId && other.text?.toString() == text?.toString()

  override fun hashCode(): Int = textId * 31 + (text?.toString()?.hashCode() ?: 0)

  companion object {
    @JvmStatic
    fun from(@StringRes textId: Int): DSLSettingsText = DSLSettingsText(textId, null)

    @JvmStatic
    fun from(text: CharSequence): DSLSettingsText = DSLSettingsText(0, text)
  }
}
