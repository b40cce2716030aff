/*
 * Wraps one ActivitiesModel as a list item tagged with the favorite view type.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.request.models.ActivitiesModel

data class FavoriteModel(val item: ActivitiesModel): BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.FAVORITE_TYPE
}
