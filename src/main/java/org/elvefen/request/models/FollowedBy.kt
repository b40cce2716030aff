/*
 * Holds a required integer user ID with a nullable profile name, username and avatar URL.
 */
package org.elvefen.request.models

data class FollowedBy(
    val userId: Int,
    val profileName: String?,
    val username: String?,
    val avatarUrl: String?,
)
