/*
 * Defines the item type that UserRecommendedHistory holds in a list, tagged
 * SEARCH_RECOMMENDED_HISTORY, with the user defaulting to null.
 */
package org.elvefen.users.model

import org.elvefen.users.model.UserViewItem.Companion.SEARCH_RECOMMENDED_HISTORY
import org.elvefen.request.models.UserModel

data class UserSearchRecommended(
        override val user: UserModel? = null,
        override val viewType: Int = SEARCH_RECOMMENDED_HISTORY) : UserViewItem
