/*
 * Response wrapper whose items list is null when the JSON omits items.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SentMessageRequestsResponse(
    @SerializedName("items") val items: ArrayList<SentMessageRequest>?,
)
