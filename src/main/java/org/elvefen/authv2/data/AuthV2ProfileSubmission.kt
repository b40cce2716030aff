/*
 * Profile input as submitted: a name, the chosen avatar, and whether the avatar changed.
 */
package org.elvefen.authv2.data

data class AuthV2ProfileSubmission(
    val name: String,
    val avatar: AuthV2ProfileAvatarSubmission,
    val avatarChanged: Boolean,
)
