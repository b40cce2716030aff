/*
 * Loads profile counts from the repository, keyed by id, else a non-empty username, else uuid; a
 * non-null result goes to _profileCounts and any exception goes to error.
 */
package org.elvefen.profile.viewmodel

import org.elvefen.request.models.ProfileCounts

internal suspend fun ProfileViewModel.loadProfileCountsRequest(id: Int?, username: String?, uuid: String?) {
    try {
        val counts = when {
            id != null -> repository.getUserProfileCounts(id = id)
            !username.isNullOrEmpty() -> repository.getUserProfileCounts(username = username)
            else -> repository.getUserProfileCounts(uuid = uuid)
        }
        if (counts != null) {
            _profileCounts.postValue(counts!!)
        }
    } catch (e: Exception) {
        error.postValue(e)
    }
}
