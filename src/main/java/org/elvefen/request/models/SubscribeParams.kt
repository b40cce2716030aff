/*
 * Request body carrying a user_id, which stays mutable after construction.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SubscribeParams(
    @SerializedName("user_id") var userId: Int,
)
