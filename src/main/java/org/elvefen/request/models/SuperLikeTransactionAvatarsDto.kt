/*
 * Holds a transaction's four optional avatar URL variants; every parameter defaults to null, so
 * any key absent from the JSON stays null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeTransactionAvatarsDto(
    @SerializedName("original") val original: SuperLikeAvatarUrlDto? = null,
    @SerializedName("large") val large: SuperLikeAvatarUrlDto? = null,
    @SerializedName("small") val small: SuperLikeAvatarUrlDto? = null,
    @SerializedName("blur") val blur: SuperLikeAvatarUrlDto? = null
)
