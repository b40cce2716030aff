/*
 * Wraps one non-null user as an item drawn with the popular-user layout.
 */
package org.elvefen.users.model

import org.elvefen.request.models.UserModel
import org.elvefen.users.model.UserViewItem.Companion.POPULAR_USER

data class PopularUser(
    override val user: UserModel,
    override val viewType: Int = POPULAR_USER
) : UserViewItem
