package org.elvefen.profile.view.fragments

// Keeps the shown profile's follow state in line with the shared state store.
internal suspend fun ProfileFragment.collectFollowState() {
    // Each version bump re-reads the store; a missing user id, profile data or stored entry skips
    // that bump.
    stateStore.stateVersion.collect {
        val targetUserId = userId?.toString() ?: return@collect
        val data = viewModel.profileData.value ?: return@collect
        val confirmed = stateStore.getFollow(targetUserId) ?: return@collect
        // Only a change is written back and redrawn.
        if (data.isFollowing != confirmed) {
            data.isFollowing = confirmed
            updateFollowUi(confirmed, data.isSubscribed == true)
        }
    }
}
