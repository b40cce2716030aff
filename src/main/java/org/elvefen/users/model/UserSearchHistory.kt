/*
 * Wraps a UserModel, possibly null, as an item tagged SEARCH_HISTORY_USER; the user has no
 * default.
 */
package org.elvefen.users.model

import org.elvefen.users.model.UserViewItem.Companion.SEARCH_HISTORY_USER
import org.elvefen.request.models.UserModel

data class UserSearchHistory(
        override val user: UserModel?,
        override val viewType: Int = SEARCH_HISTORY_USER) : UserViewItem
