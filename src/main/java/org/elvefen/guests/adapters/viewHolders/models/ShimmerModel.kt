/*
 * Placeholder item with the shimmer view type; loadingUserId stays null unless given.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem

data class ShimmerModel(val loadingUserId: Int?=null) : BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.SHIMMER_TYPE

}
