/*
 * Renders one feature row of the guests list: bind fills the title, summary and icon from the
 * item's resource ids and sets the divider's visibility from the row's adapter position, ignoring
 * items of any other type.
 */
package org.elvefen.guests.adapters.viewHolders

import android.view.View
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.GuestFeaturesModel
import org.thoughtcrime.securesms.databinding.GuestFeaturesItemBinding

class GuestFeaturesViewHolder(private val featuresBinding: GuestFeaturesItemBinding) :
  BaseGuestViewHolder(featuresBinding) {
  override fun viewType(): Int = BaseGuestViewItem.GUEST_FEATURES_TYPE
  override fun bind(item: BaseGuestViewItem, position: Int) {
    if (item is GuestFeaturesModel) {
      featuresBinding.title.text = featuresBinding.root.context.getString(item.title)
      featuresBinding.icon.setImageResource(item.icon)
      featuresBinding.summary.text = featuresBinding.root.context.getString(item.description)

      // Only the row at position 1 hides its divider, so rows 0 and 2 stay VISIBLE; the else
      // branch is needed because a recycled holder may still have GONE.
      if (position == 1) {
        featuresBinding.divider.visibility = View.GONE
      } else {
        featuresBinding.divider.visibility = View.VISIBLE
      }
    }
  }

  override fun isBought(item: BaseGuestViewItem, position: Int) {
    return
  }
}
