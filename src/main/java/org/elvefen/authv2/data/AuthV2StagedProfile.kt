/*
 * A staged profile holding the name, an avatar action with optional file name and content type,
 * and whether a social update is required.
 */
package org.elvefen.authv2.data

data class AuthV2StagedProfile(
    val name: String,
    val avatarAction: AuthV2ProfileAvatarAction,
    val avatarFileName: String? = null,
    val avatarContentType: String? = null,
    val socialUpdateRequired: Boolean,
)
