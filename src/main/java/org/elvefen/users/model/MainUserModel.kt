/*
 * A titled section of items. categoryId stays null for the popular section, and user defaults to
 * null.
 */
package org.elvefen.users.model

import org.elvefen.request.models.UserModel
import org.elvefen.users.model.UserViewItem.Companion.MAIN_USER

data class MainUserModel(
    val title: String,
    val categoryId: Int? = null,
    val users: List<UserViewItem>,
    override val user: UserModel? = null,
    override val viewType: Int = MAIN_USER
) : UserViewItem
