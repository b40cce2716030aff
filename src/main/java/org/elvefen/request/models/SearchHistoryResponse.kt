/*
 * Response wrapper whose users list is null when the JSON omits users.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SearchHistoryResponse(
    @SerializedName("users") val users: List<UserModel>?
)
