/*
 * Gson body pairing the target's id and uuid with the nested BlockUser details.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BlockUserRequest(@SerializedName("userId") val userId: Int?, @SerializedName("uuid") val uuid: String?, @SerializedName("blockUser") val blockUser: BlockUser?)
