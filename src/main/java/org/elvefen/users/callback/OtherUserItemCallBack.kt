/*
 * Extends the item-press callback with follow, decline-recommendation and open-profile actions.
 */
package org.elvefen.users.callback

import org.elvefen.request.models.UserModel

interface OtherUserItemCallBack : UserItemCallBack {

    fun userFollowPressed(user: UserModel)

    fun declineRecommendedUser(userId: Int)

    fun openProfile(userId: Int)
}
