/*
 * Turns the settings row models into views inside a MappingAdapter. Each model carries its texts,
 * optional icons, enabled flag, CardPosition and callbacks. Its areItemsTheSame and
 * areContentsTheSame let the adapter's diff keep or rebind a row when a new list is submitted.
 * register links each model class to a layout and a view holder. The four clickable row kinds
 * share one layout: their holders first run bindRow to reset the shared parts, then show only
 * their own extra, which is an end icon, end text, switch or radio button.
 */
package org.thoughtcrime.securesms.components.settings

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.ViewUtil
import org.thoughtcrime.securesms.util.adapter.mapping.LayoutFactory
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.adapter.mapping.MappingModel
import org.thoughtcrime.securesms.util.adapter.mapping.MappingViewHolder

/** Where a row sits in its card; it gives the row's rounded corners. */
enum class CardPosition(val background: Int) {
  /**
   * Each constant holds a drawable resource that bindRow sets as the row's whole background. A
   * card's outline therefore comes from its rows' positions in order, e.g. FIRST, MIDDLE, LAST.
   */
  FIRST(R.drawable.dsl_card_first_host),
  MIDDLE(R.drawable.dsl_card_middle_host),
  LAST(R.drawable.dsl_card_last_host),
  SINGLE(R.drawable.dsl_card_single_host)
}

class ClickPreference(
  val title: DSLSettingsText,
  val summary: DSLSettingsText?,
  val icon: DSLSettingsIcon?,
  val endIcon: DSLSettingsIcon?,
  val isEnabled: Boolean,
  val position: CardPosition,
  val onClick: () -> Unit
) : MappingModel<ClickPreference> {
  /**
   * Rows are matched by title alone, and DSLSettingsText compares resource id and text, so two
   * rows with the same title count as one item in a diff. Icons below are compared by identity, so
   * a newly built DSLSettingsIcon counts as changed content; the onClick lambda is in neither
   * comparison.
   */
  override fun areItemsTheSame(newItem: ClickPreference) = title == newItem.title
  override fun areContentsTheSame(newItem: ClickPreference) =
    summary == newItem.summary && isEnabled == newItem.isEnabled && position == newItem.position && icon === newItem.icon && endIcon === newItem.endIcon
}

class EndTextPreference(
  val title: DSLSettingsText,
  val summary: DSLSettingsText?,
  val isEnabled: Boolean,
  val position: CardPosition,
  val onClick: () -> Unit
) : MappingModel<EndTextPreference> {
  override fun areItemsTheSame(newItem: EndTextPreference) = title == newItem.title
  override fun areContentsTheSame(newItem: EndTextPreference) = summary == newItem.summary && isEnabled == newItem.isEnabled && position == newItem.position
}

/** A switch row. Without [onCheckChange] a tap anywhere calls [onClick]; with it the switch calls [onCheckChange] and the rest of the row [onClick]. */
class SwitchPreference(
  val title: DSLSettingsText,
  val summary: DSLSettingsText?,
  val icon: DSLSettingsIcon?,
  val isEnabled: Boolean,
  val isChecked: Boolean,
  val position: CardPosition,
  val onClick: () -> Unit,
  val onCheckChange: ((Boolean) -> Unit)?
) : MappingModel<SwitchPreference> {
  override fun areItemsTheSame(newItem: SwitchPreference) = title == newItem.title
  /**
   * isChecked is compared, so a changed state rebinds the switch; neither callback is part of the
   * comparison.
   */
  override fun areContentsTheSame(newItem: SwitchPreference) =
    summary == newItem.summary && isEnabled == newItem.isEnabled && isChecked == newItem.isChecked && position == newItem.position
}

class RadioPreference(
  val title: DSLSettingsText,
  val summary: DSLSettingsText?,
  val isEnabled: Boolean,
  val isChecked: Boolean,
  val position: CardPosition,
  val onClick: () -> Unit
) : MappingModel<RadioPreference> {
  override fun areItemsTheSame(newItem: RadioPreference) = title == newItem.title
  override fun areContentsTheSame(newItem: RadioPreference) =
    summary == newItem.summary && isEnabled == newItem.isEnabled && isChecked == newItem.isChecked && position == newItem.position
}

class SectionHeaderPreference(val title: DSLSettingsText) : MappingModel<SectionHeaderPreference> {
  override fun areItemsTheSame(newItem: SectionHeaderPreference) = title == newItem.title
  /**
   * A header's title is its identity, so once the titles match there is nothing else that can
   * differ.
   */
  override fun areContentsTheSame(newItem: SectionHeaderPreference) = true
}

class DividerPreference(val paddingTop: Int, val paddingBottom: Int) : MappingModel<DividerPreference> {
  /**
   * Any divider matches any other as the same item; only a change in its paddings rebinds it.
   */
  override fun areItemsTheSame(newItem: DividerPreference) = true
  override fun areContentsTheSame(newItem: DividerPreference) = paddingTop == newItem.paddingTop && paddingBottom == newItem.paddingBottom
}

/** The view holders of the DSL's rows, registered on every [MappingAdapter]. */
object DSLSettingsPreferences {

  /**
   * Only model classes registered here can be shown. The four clickable row kinds all inflate
   * dsl_preference_row_host, while headers and dividers use layouts of their own.
   */
  fun register(adapter: MappingAdapter) {
    adapter.registerFactory(ClickPreference::class.java, LayoutFactory(::ClickViewHolder, R.layout.dsl_preference_row_host))
    adapter.registerFactory(EndTextPreference::class.java, LayoutFactory(::EndTextViewHolder, R.layout.dsl_preference_row_host))
    adapter.registerFactory(SwitchPreference::class.java, LayoutFactory(::SwitchViewHolder, R.layout.dsl_preference_row_host))
    adapter.registerFactory(RadioPreference::class.java, LayoutFactory(::RadioViewHolder, R.layout.dsl_preference_row_host))
    adapter.registerFactory(SectionHeaderPreference::class.java, LayoutFactory(::SectionHeaderViewHolder, R.layout.dsl_section_header_host))
    adapter.registerFactory(DividerPreference::class.java, LayoutFactory(::DividerViewHolder, R.layout.dsl_divider_host))
  }

  /** The row layout: start icon or radio, title and summary, end text, end icon or switch. */
  private abstract class RowViewHolder<T>(itemView: View) : MappingViewHolder<T>(itemView) {
    val icon: ImageView = findViewById(R.id.dsl_icon_host)
    val radio: RadioButton = findViewById(R.id.dsl_radio_host)
    val title: TextView = findViewById(R.id.dsl_title_host)
    val summary: TextView = findViewById(R.id.dsl_summary_host)
    val endText: TextView = findViewById(R.id.dsl_end_text_host)
    val endIcon: ImageView = findViewById(R.id.dsl_end_icon_host)
    val switch: SwitchCompat = findViewById(R.id.dsl_switch_host)

    /**
     * Every holder of the shared row layout calls this first. It sets the card background, dims a
     * disabled row to half alpha, and hides the summary and start icon when they are absent. It
     * also hides all four extras, so a recycled view keeps nothing from the row it showed before
     * and the subclass turns on only its own part.
     */
    fun bindRow(title: DSLSettingsText, summary: DSLSettingsText?, icon: DSLSettingsIcon?, isEnabled: Boolean, position: CardPosition) {
      itemView.setBackgroundResource(position.background)
      itemView.isEnabled = isEnabled
      itemView.alpha = if (isEnabled) 1f else 0.5f
      this.title.text = title.resolve(context)
      this.summary.text = summary?.resolve(context)
      this.summary.visibility = if (summary == null) View.GONE else View.VISIBLE
      val drawable = icon?.resolve(context)
      this.icon.setImageDrawable(drawable)
      this.icon.visibility = if (drawable == null) View.GONE else View.VISIBLE
      radio.visibility = View.GONE
      endText.visibility = View.GONE
      endIcon.visibility = View.GONE
      switch.visibility = View.GONE
    }
  }

  private class ClickViewHolder(itemView: View) : RowViewHolder<ClickPreference>(itemView) {
    override fun bind(model: ClickPreference) {
      bindRow(model.title, model.summary, model.icon, model.isEnabled, model.position)
      // Resolved after bindRow has hidden the end icon, so a null endIcon, or one that resolves to
      // null, leaves it hidden.
      val end = model.endIcon?.resolve(context)
      endIcon.setImageDrawable(end)
      endIcon.visibility = if (end == null) View.GONE else View.VISIBLE
      itemView.setOnClickListener { model.onClick() }
    }
  }

  private class EndTextViewHolder(itemView: View) : RowViewHolder<EndTextPreference>(itemView) {
    override fun bind(model: EndTextPreference) {
      // The summary is passed as null so the line under the title stays hidden; it is shown in the
      // end text instead.
      bindRow(model.title, null, null, model.isEnabled, model.position)
      endText.text = model.summary?.resolve(context)
      endText.visibility = if (model.summary == null) View.GONE else View.VISIBLE
      itemView.setOnClickListener { model.onClick() }
    }
  }

  private class SwitchViewHolder(itemView: View) : RowViewHolder<SwitchPreference>(itemView) {
    override fun bind(model: SwitchPreference) {
      bindRow(model.title, model.summary, model.icon, model.isEnabled, model.position)
      switch.visibility = View.VISIBLE
      // The old listener is removed before isChecked is set. Otherwise, setting the state of a
      // recycled switch would call the callback of the row it showed before.
      switch.setOnCheckedChangeListener(null)
      switch.isChecked = model.isChecked
      switch.isEnabled = model.isEnabled
      val onCheckChange = model.onCheckChange
      // Without onCheckChange, the switch takes no taps of its own and the row's listener calls
      // onClick. With it, each change of the switch goes to onCheckChange with the new state,
      // while taps on the rest of the row still call onClick.
      if (onCheckChange == null) {
        switch.isClickable = false
        itemView.setOnClickListener { model.onClick() }
      } else {
        switch.isClickable = true
        switch.setOnCheckedChangeListener { _, checked -> onCheckChange(checked) }
        itemView.setOnClickListener { model.onClick() }
      }
    }
  }

  private class RadioViewHolder(itemView: View) : RowViewHolder<RadioPreference>(itemView) {
    override fun bind(model: RadioPreference) {
      bindRow(model.title, model.summary, null, model.isEnabled, model.position)
      radio.visibility = View.VISIBLE
      radio.isChecked = model.isChecked
      // The radio only mirrors the model; its checked state changes only when a list with a
      // changed isChecked is bound.
      radio.isClickable = false
      itemView.setOnClickListener { model.onClick() }
    }
  }

  private class SectionHeaderViewHolder(itemView: View) : MappingViewHolder<SectionHeaderPreference>(itemView) {
    private val title: TextView = findViewById(R.id.dsl_section_title_host)
    override fun bind(model: SectionHeaderPreference) {
      title.text = model.title.resolve(context)
    }
  }

  private class DividerViewHolder(itemView: View) : MappingViewHolder<DividerPreference>(itemView) {
    override fun bind(model: DividerPreference) {
      // RecyclerView item layout params extend MarginLayoutParams, so the cast holds. The paddings
      // become margins converted from dp to pixels, and setting layoutParams again makes the view
      // lay out with them.
      val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
      params.topMargin = ViewUtil.dpToPx(context, model.paddingTop)
      params.bottomMargin = ViewUtil.dpToPx(context, model.paddingBottom)
      itemView.layoutParams = params
    }
  }
}
