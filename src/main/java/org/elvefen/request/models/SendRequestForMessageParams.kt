/*
 * Request body with one Long user id, sent as the JSON key user_id.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SendRequestForMessageParams(
    @SerializedName("user_id") var user_id: Long,
)
