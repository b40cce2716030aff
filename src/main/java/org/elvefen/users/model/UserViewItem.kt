/*
 * Gives each list item type a shared contract of an optional user and an integer viewType.
 * Extending Serializable lets implementing instances go through Java serialization.
 */
package org.elvefen.users.model

import java.io.Serializable
import org.elvefen.request.models.UserModel

interface UserViewItem : Serializable {
    val user: UserModel?
    val viewType: Int

    companion object {
        /**
         * At -1, UNDEFINED sits outside the 0 to 9 range of the item codes.
         */
        const val UNDEFINED = -1
        const val POPULAR_USER = 0
        const val RECOMMENDATION_USER = 1
        const val USER_BY_CATEGORY = 2
        const val FOLLOWING_USER = 3
        const val FOLLOWERS_USER = 4
        const val MAIN_USER = 5
        const val USER_WITH_FOOTER = 6
        const val USER_WITH_HEADER = 7
        const val SEARCH_HISTORY_USER = 8
        const val SEARCH_RECOMMENDED_HISTORY = 9
    }
}
