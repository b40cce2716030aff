/*
 * Serializable list items each report an integer view type drawn from the codes in the companion
 * object.
 */
package org.elvefen.guests.adapters

import java.io.Serializable

interface BaseGuestViewItem : Serializable {
    fun getViewType(): Int
    companion object {
        const val INVALID_TYPE = -1
        const val GUEST_FEATURES_TYPE = 0
        const val GUEST_INCOGNITO_TYPE = 1
        const val GUEST_TYPE = 2
        const val GUEST_FEATURES_WITH_HEADER_TYPE = 3
        const val GUEST_INCOGNITO_MAIN_MODEL = 4
        const val UNFOLLOW_TYPE = 5
        const val SHARE_TYPE = 6
        const val DOWNLOAD_TYPE = 7
        const val FAVORITE_TYPE = 8
        const val ALL_ACTIVITIES_TYPE = 9
        const val SCREENSHOTS_TYPE = 10
        const val FOLLOWS_TYPE = 11

        /**
         * The shimmer code sits apart at 99, outside the consecutive 0 to 11 range, while -1 is
         * kept as the invalid marker.
         */
        const val SHIMMER_TYPE = 99
    }
}
