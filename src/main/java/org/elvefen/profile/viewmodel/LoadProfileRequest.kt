/*
 * Loads profile info from the repository and posts a non-null result to profileData; a failure is
 * logged and posted to error instead of being thrown.
 */
package org.elvefen.profile.viewmodel

import android.util.Log

import org.elvefen.request.models.ProfileData

internal suspend fun ProfileViewModel.loadProfileRequest(
    id: Int?,
    username: String?,
    shareId: String?,
    uuid: String?
) {
    try {
        // Priority is id, then a non-empty username, then a non-empty shareId; otherwise uuid is
        // used, even when it is null.
        val data = when {
            id != null -> repository.getUserProfileInfo(id = id)
            !username.isNullOrEmpty() -> repository.getUserProfileInfo(username = username)
            !shareId.isNullOrEmpty() -> repository.getUserProfileInfo(shareId = shareId)
            else -> repository.getUserProfileInfo(uuid = uuid)
        }
        data?.let { profileData.postValue(it) }
    } catch (e: Exception) {
        Log.e("PROFILEVIEWMODEL", "loadProfile: " + e.message)
        error.postValue(e)
    }
}
