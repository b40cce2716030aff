package org.elvefen.trending

import org.elvefen.request.models.ProfileData

/**
 * Row actions of a trending users list.
 */
interface TrendingCallback {
    fun onItemClicked(isSelf: Boolean, userId: Int)
    fun onSubscribeClicked(user: ProfileData, position: Int)
}
