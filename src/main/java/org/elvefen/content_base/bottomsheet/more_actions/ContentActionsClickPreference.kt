/*
 * register ties Model to a ViewHolder and layout in a MappingAdapter. The adapter matches rows by
 * title, and the ViewHolder applies text, icon, tint and enabled state on each bind.
 */
package org.elvefen.content_base.bottomsheet.more_actions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.widget.ImageViewCompat
import android.content.res.ColorStateList
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.util.adapter.mapping.LayoutFactory
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.adapter.mapping.MappingModel
import org.thoughtcrime.securesms.util.adapter.mapping.MappingViewHolder

/**
 * One action row of the content "more" sheet: icon and title, optionally tinted (e.g. red for
 * Report), greyed out and inert when disabled.
 */
object ContentActionsClickPreference {

  fun register(adapter: MappingAdapter) {
    adapter.registerFactory(Model::class.java, LayoutFactory(::ViewHolder, R.layout.content_actions_click_pref_feeds))
  }

  class Model(
    val title: DSLSettingsText,
    val icon: DSLSettingsIcon,
    @ColorInt val titleTint: Int? = null,
    val isEnabled: Boolean = true,
    val onPreferenceClick: () -> Unit
  ) : MappingModel<Model> {
    /**
     * Rows are matched by title alone, so two actions with the same title count as one item.
     */
    override fun areItemsTheSame(newItem: Model): Boolean = title == newItem.title

    /**
     * The click lambda is not compared, so a Model that differs only in its action counts as
     * unchanged.
     */
    override fun areContentsTheSame(newItem: Model): Boolean =
      title == newItem.title && icon == newItem.icon && titleTint == newItem.titleTint && isEnabled == newItem.isEnabled
  }

  private class ViewHolder(itemView: View) : MappingViewHolder<Model>(itemView) {
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val title: TextView = itemView.findViewById(R.id.title)
    /**
     * Read once, before any tint is applied, so a holder reused for an untinted row gets the
     * layout's own color back.
     */
    private val defaultTitleColor = title.currentTextColor

    override fun bind(model: Model) {
      icon.setImageDrawable(model.icon.resolve(context))
      title.text = model.title.resolve(context)
      // One color tints both the title and the icon.
      val tint = model.titleTint ?: defaultTitleColor
      title.setTextColor(tint)
      ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(tint))
      itemView.isEnabled = model.isEnabled
      itemView.alpha = if (model.isEnabled) 1f else 0.5f
      // The click checks isEnabled again, besides the view itself being disabled.
      itemView.setOnClickListener { if (model.isEnabled) model.onPreferenceClick() }
    }
  }
}
