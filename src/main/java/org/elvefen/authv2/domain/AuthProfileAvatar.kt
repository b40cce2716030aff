package org.elvefen.authv2.domain

/**
 * Avatar request understood by AuthV2.
 * [Preset] carries a stable preset identifier rather than presentation-only
 * material, colors, or a platform icon.
 */
sealed interface AuthProfileAvatar {
    data object Initials : AuthProfileAvatar
    data class Preset(val stableId: String) : AuthProfileAvatar
    /**
     * RemoteImage holds a URL string and LocalImage a URI string; neither is validated here.
     */
    data class RemoteImage(val url: String) : AuthProfileAvatar
    data class LocalImage(val uri: String) : AuthProfileAvatar
}
