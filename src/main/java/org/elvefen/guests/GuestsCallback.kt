/*
 * Declares the hooks a guests list reports to: item and profile clicks, scroll and pagination
 * progress, empty-state changes, top-of-list checks and refresh requests.
 */
package org.elvefen.guests

import org.elvefen.request.models.ActivitiesModel

interface GuestsCallback {
    fun onItemClicked(model: ActivitiesModel, isBoughtInvoke: (Boolean) -> Unit)
    fun openProfile(model: ActivitiesModel)
    fun setOnScrollChangedListener(onScroll: () -> Unit)
    fun onPagination(totalItem: Int, lastVisibleItem: Int)
    fun onEmptyStateChanged(isEmpty: Boolean)
    fun isAtTop(): Boolean
    fun refreshData()
}
