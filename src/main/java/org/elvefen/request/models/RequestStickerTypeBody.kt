/*
 * Sticker pack query body with no @SerializedName, so JSON keys are the property names; limit
 * defaults to 10.
 */
package org.elvefen.request.models

data class RequestStickerTypeBody(
    val packType: String? = null,
    val searchInput: String? = null,
    var cursor: String? = null,
    val limit:Int = 10
)
