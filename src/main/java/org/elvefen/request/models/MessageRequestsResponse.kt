/*
 * Gson wrapper for a JSON "items" list of message requests, which may be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class MessageRequestsResponse(
    @SerializedName("items")
    val items: ArrayList<MessageRequest>?
)
