/*
 * Groups feature items under an integer header; data-class equality follows the mutable list's
 * current contents.
 */
package org.elvefen.guests.adapters.viewHolders.models

import org.elvefen.guests.adapters.BaseGuestViewItem

data class GuestFeatureWithHeaderModel(
    val header: Int,
    val items: MutableList<GuestFeaturesModel>
) : BaseGuestViewItem {
    override fun getViewType(): Int = BaseGuestViewItem.GUEST_FEATURES_WITH_HEADER_TYPE
}
