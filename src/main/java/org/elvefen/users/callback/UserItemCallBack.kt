/*
 * The single callback that list holders use to report a tap on a user.
 */
package org.elvefen.users.callback

import org.elvefen.request.models.UserModel

interface UserItemCallBack {
    fun userItemPressed(user: UserModel)
}
