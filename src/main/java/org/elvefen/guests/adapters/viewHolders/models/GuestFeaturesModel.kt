/*
 * Describes one feature through string resource ids for title and description plus a drawable
 * resource id, tagged with the guest-features view type.
 */
package org.elvefen.guests.adapters.viewHolders.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.elvefen.guests.adapters.BaseGuestViewItem

data class GuestFeaturesModel(
    @StringRes val title: Int,
    @DrawableRes val icon: Int,
    @StringRes val description: Int,
) : BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.GUEST_FEATURES_TYPE

}
