package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * A user's chat identities (see [ChatData]); null when the answer leaves them out.
 */
data class ChatDataList(
    @SerializedName("chat_data") val chatData: List<ChatData>?
)
