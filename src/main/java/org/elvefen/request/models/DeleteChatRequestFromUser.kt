/*
 * Gson names these fields to_user_id and chat_request_id, and both stay reassignable after
 * construction.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class DeleteChatRequestFromUser(
    @SerializedName("to_user_id") var userId: Int,
    @SerializedName("chat_request_id") var chatRequestId: Long
)
