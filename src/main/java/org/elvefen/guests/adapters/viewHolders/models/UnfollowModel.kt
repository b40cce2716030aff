/*
 * Wraps one ActivitiesModel as a list item tagged with the unfollow view type.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.request.models.ActivitiesModel

data class UnfollowModel(val item: ActivitiesModel): BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.UNFOLLOW_TYPE
}
