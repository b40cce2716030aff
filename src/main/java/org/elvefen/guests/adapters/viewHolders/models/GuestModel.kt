/*
 * Wraps one ActivitiesModel as a list item tagged with the guest view type.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.request.models.ActivitiesModel

data class GuestModel(val item: ActivitiesModel) : BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.GUEST_TYPE

}
