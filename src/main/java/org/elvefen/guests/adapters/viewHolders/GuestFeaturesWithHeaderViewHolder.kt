/*
 * Shows a header above a nested vertical list: the inner RecyclerView gets its layout manager once
 * at creation, and bind only sets the header text from a GuestFeatureWithHeaderModel's string
 * resource.
 */
package org.elvefen.guests.adapters.viewHolders

import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.GuestFeatureWithHeaderModel
import org.thoughtcrime.securesms.databinding.GuestFeaturesWithHeaderItemBinding

class GuestFeaturesWithHeaderViewHolder(
  val b: GuestFeaturesWithHeaderItemBinding,
  private val callBack: GuestsCallback?
) : BaseGuestViewHolder(b) {
  override fun viewType(): Int = BaseGuestViewItem.GUEST_FEATURES_WITH_HEADER_TYPE

  /**
   * Runs once per created holder, so rebinding a recycled holder keeps the same layout manager.
   */
  init {
    b.itemsRecycler.layoutManager =
      LinearLayoutManager(b.root.context)
  }

  override fun bind(item: BaseGuestViewItem, position: Int) {
    if (item is GuestFeatureWithHeaderModel) {
      b.header.text = b.root.context.getString(item.header)
    }
  }

  override fun isBought(item: BaseGuestViewItem, position: Int) {
    return
  }
}
