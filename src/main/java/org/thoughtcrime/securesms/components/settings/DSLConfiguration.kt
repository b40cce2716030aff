package org.thoughtcrime.securesms.components.settings

import androidx.annotation.StringRes
import org.thoughtcrime.securesms.util.adapter.mapping.MappingModel
import org.thoughtcrime.securesms.util.adapter.mapping.MappingModelList

/** Builds a settings list: `configure { clickPref(...); dividerPref(); ... }` (stands in for the missing host function). */
fun configure(init: DSLConfiguration.() -> Unit): DSLConfiguration = DSLConfiguration().apply(init)

/**
 * The rows of a settings list (stands in for the missing host class). Rows of one card are made
 * with the First / Last variants around plain ones, or Single for a card of one row; the
 * [org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter] shows them.
 */
class DSLConfiguration {

  private val children = arrayListOf<MappingModel<*>>()

  /** A row of the caller's own model; its view holder is registered on the adapter by the caller. */
  fun <T : MappingModel<T>> customPref(customPreference: T) {
    children += customPreference
  }

  fun clickPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, endIcon: DSLSettingsIcon? = null, isEnabled: Boolean = true, onClick: () -> Unit) {
    children += ClickPreference(title, summary, icon, endIcon, isEnabled, CardPosition.MIDDLE, onClick)
  }

  fun clickFirstPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, endIcon: DSLSettingsIcon? = null, isEnabled: Boolean = true, onClick: () -> Unit) {
    children += ClickPreference(title, summary, icon, endIcon, isEnabled, CardPosition.FIRST, onClick)
  }

  fun clickLastPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, endIcon: DSLSettingsIcon? = null, isEnabled: Boolean = true, onClick: () -> Unit) {
    children += ClickPreference(title, summary, icon, endIcon, isEnabled, CardPosition.LAST, onClick)
  }

  fun clickSinglePref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, endIcon: DSLSettingsIcon? = null, isEnabled: Boolean = true, onClick: () -> Unit) {
    children += ClickPreference(title, summary, icon, endIcon, isEnabled, CardPosition.SINGLE, onClick)
  }

  /** A card of one row whose summary stands at its end, e.g. a chosen value. */
  fun clickSinglePrefWithEndText(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, onClick: () -> Unit) {
    children += EndTextPreference(title, summary, isEnabled, CardPosition.SINGLE, onClick)
  }

  fun switchPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, icon, isEnabled, isChecked, CardPosition.MIDDLE, onClick, null)
  }

  fun switchFirstPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, icon, isEnabled, isChecked, CardPosition.FIRST, onClick, null)
  }

  fun switchLastPref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, icon, isEnabled, isChecked, CardPosition.LAST, onClick, null)
  }

  fun switchSinglePref(title: DSLSettingsText, summary: DSLSettingsText? = null, icon: DSLSettingsIcon? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, icon, isEnabled, isChecked, CardPosition.SINGLE, onClick, null)
  }

  /** A day of the work week: the switch turns the day on or off ([onCheckChange]), the row opens the day ([onClick]). */
  fun switchPrefWorkDay(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onCheckChange: (Boolean) -> Unit, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, null, isEnabled, isChecked, CardPosition.MIDDLE, onClick, onCheckChange)
  }

  fun switchLastPrefWorkDay(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onCheckChange: (Boolean) -> Unit, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, null, isEnabled, isChecked, CardPosition.LAST, onClick, onCheckChange)
  }

  fun switchSinglePrefWorkTime(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onCheckChange: (Boolean) -> Unit, onClick: () -> Unit) {
    children += SwitchPreference(title, summary, null, isEnabled, isChecked, CardPosition.SINGLE, onClick, onCheckChange)
  }

  fun radioPref(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += RadioPreference(title, summary, isEnabled, isChecked, CardPosition.MIDDLE, onClick)
  }

  fun radioFirstPref(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += RadioPreference(title, summary, isEnabled, isChecked, CardPosition.FIRST, onClick)
  }

  fun radioLastPref(title: DSLSettingsText, summary: DSLSettingsText? = null, isEnabled: Boolean = true, isChecked: Boolean, onClick: () -> Unit) {
    children += RadioPreference(title, summary, isEnabled, isChecked, CardPosition.LAST, onClick)
  }

  fun sectionHeaderPref(title: DSLSettingsText) {
    children += SectionHeaderPreference(title)
  }

  fun sectionHeaderPref(@StringRes title: Int) {
    children += SectionHeaderPreference(DSLSettingsText.from(title))
  }

  /** A space with a line between cards; the paddings are in dp. */
  fun dividerPref(paddingTop: Int = 0, paddingBottom: Int = 0) {
    children += DividerPreference(paddingTop, paddingBottom)
  }

  fun toMappingModelList(): MappingModelList = MappingModelList().apply { addAll(children) }
}
