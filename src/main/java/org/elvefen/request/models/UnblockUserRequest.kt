/*
 * Names the user either by numeric userId or by uuid, and either field may be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UnblockUserRequest(
    @SerializedName("userId") val userId: Int?,
    @SerializedName("uuid") val uuid: String?
)
