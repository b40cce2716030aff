/*
 * Bundles recommended-search items into one entry tagged USER_WITH_HEADER; its own user defaults
 * to null.
 */
package org.elvefen.users.model

import org.elvefen.users.model.UserViewItem.Companion.USER_WITH_HEADER
import org.elvefen.request.models.UserModel

data class UserRecommendedHistory(
        val recommendedUsers: List<UserSearchRecommended>,
        override val user: UserModel? = null,
        override val viewType: Int = USER_WITH_HEADER) : UserViewItem
