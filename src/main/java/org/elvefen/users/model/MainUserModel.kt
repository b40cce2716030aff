package org.elvefen.users.model

import org.elvefen.request.models.UserModel

/**
 * viewType 5 selects MainUserViewHolder. The default leaves user null.
 */
data class MainUserModel(
    val title: String,
    val categoryId: Int? = null,
    val users: List<UserViewItem>,
    override val user: UserModel? = null,
    override val viewType: Int = 5
) : UserViewItem
