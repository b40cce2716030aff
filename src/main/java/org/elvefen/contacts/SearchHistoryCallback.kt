/*
 * Item callback for search history that also removes a user at a list position.
 */
package org.elvefen.contacts

import org.elvefen.request.models.UserModel
import org.elvefen.users.callback.UserItemCallBack

interface SearchHistoryCallback : UserItemCallBack {
    fun removeUser(user: UserModel, position: Int)
}
