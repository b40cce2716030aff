package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The other side of a super-like transaction. Every parameter has a default, so Gson keeps these
 * defaults for absent keys.
 */
data class SuperLikeTransactionPeerDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("profile_name") val profileName: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("avatars") val avatars: SuperLikeTransactionAvatarsDto? = null,
    @SerializedName("is_self") val isSelf: Boolean = false,
    @SerializedName("level") val level: Int? = null,
)
