/*
 * Wraps a required UserModel as a list item whose view type defaults to USER_BY_CATEGORY.
 */
package org.elvefen.users.model

import org.elvefen.users.model.UserViewItem.Companion.USER_BY_CATEGORY
import org.elvefen.request.models.UserModel

data class UserByCategory(
        override val user: UserModel,
        override val viewType: Int = USER_BY_CATEGORY) : UserViewItem
