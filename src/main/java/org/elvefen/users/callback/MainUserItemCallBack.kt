/*
 * Adds a follow action and a per-category "show all" action to the basic item-press callback.
 */
package org.elvefen.users.callback

import org.elvefen.request.models.UserModel

interface MainUserItemCallBack : UserItemCallBack {

    fun userFollowPressed(user: UserModel)

    fun userAllPressed(categoryId: Int, categoryName: String)
}
