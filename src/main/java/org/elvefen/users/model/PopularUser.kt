package org.elvefen.users.model

import org.elvefen.request.models.UserModel

/**
 * viewType 0 makes the adapter create a PopularUserVH for this item.
 */
data class PopularUser(
    override val user: UserModel,
    override val viewType: Int = 0
) : UserViewItem
