package org.elvefen.request.models

/**
 * A recommended user: who they are, why they are suggested (label: 0 from contacts, 1 follows you,
 * 2 followed by, 3 shared a video; followedBy names the follower for 2) and previews of their
 * posts.
 */
data class Recommendations(
    val userId: Int,
    val uuid: String?,
    val profileName: String?,
    val username: String?,
    val avatarUrl: String?,
    val membershipTypes: List<MembershipType>?,
    val label: Int?,
    val followedBy: FollowedBy?,
    val previewUrls: ArrayList<String>?,
)
