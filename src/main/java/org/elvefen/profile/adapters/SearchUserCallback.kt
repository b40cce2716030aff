package org.elvefen.profile.adapters

import android.graphics.Rect
import org.elvefen.request.models.ProfileData

/** Row taps of a search result list. */
interface SearchUserCallback {
    fun onUserClick(user: ProfileData)

    /** avatarRect is the avatar's place on screen, where the stories viewer opens from. */
    fun onStoryAvatarTap(user: ProfileData, avatarRect: Rect)
}
