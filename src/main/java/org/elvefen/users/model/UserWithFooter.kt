/*
 * Groups an optional list of search-history items into one entry tagged USER_WITH_FOOTER; its user
 * defaults to null.
 */
package org.elvefen.users.model

import org.elvefen.users.model.UserViewItem.Companion.USER_WITH_FOOTER
import org.elvefen.request.models.UserModel

data class UserWithFooter(
        val users: List<UserSearchHistory>?,
        override val viewType: Int = USER_WITH_FOOTER,
        override val user: UserModel? = null) : UserViewItem
