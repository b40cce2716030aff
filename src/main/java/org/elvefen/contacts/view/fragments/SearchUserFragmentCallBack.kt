package org.elvefen.contacts.view.fragments

import android.graphics.Rect
import org.elvefen.request.models.ProfileData

/** What the search screen's views report to SearchUserFragment. */
interface SearchUserFragmentCallBack {
    fun onBackBtnPressed()

    /** The result list was scrolled to its end. */
    fun onPagination()

    fun onSearchTextChange(text: String)

    fun onStoryAvatarTap(user: ProfileData, avatarRect: Rect)

    fun onUserItemClick(user: ProfileData)
}
