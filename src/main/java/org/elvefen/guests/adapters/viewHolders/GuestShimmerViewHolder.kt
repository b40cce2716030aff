/*
 * Placeholder row for the guests list that reports SHIMMER_TYPE; its bind and isBought do nothing,
 * so the layout shows as inflated.
 */
package org.elvefen.guests.adapters.viewHolders

import org.elvefen.guests.adapters.BaseGuestViewHolder
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.thoughtcrime.securesms.databinding.LayoutGuestItemShimmerBinding

class GuestShimmerViewHolder(binding: LayoutGuestItemShimmerBinding) : BaseGuestViewHolder(binding) {
  override fun viewType(): Int = BaseGuestViewItem.SHIMMER_TYPE

  override fun bind(item: BaseGuestViewItem, position: Int) {
    return
  }

  override fun isBought(item: BaseGuestViewItem, position: Int) {
    return
  }
}
