/*
 * Wraps one Guest, not an ActivitiesModel, as a list item tagged with the incognito view type.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.request.models.Guest

data class GuestIncognitoModel(val item: Guest): BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.GUEST_INCOGNITO_TYPE

}
