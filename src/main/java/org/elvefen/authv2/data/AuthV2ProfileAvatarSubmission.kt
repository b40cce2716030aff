/*
 * Describes which avatar a profile submission carries: an existing remote URL, initials, a preset
 * by stable id, or a local image URI.
 */
package org.elvefen.authv2.data

sealed interface AuthV2ProfileAvatarSubmission {
    data class ExistingRemote(val url: String) : AuthV2ProfileAvatarSubmission

    data object Initials : AuthV2ProfileAvatarSubmission

    data class Preset(val stableId: String) : AuthV2ProfileAvatarSubmission

    data class LocalImage(val uri: String) : AuthV2ProfileAvatarSubmission
}
