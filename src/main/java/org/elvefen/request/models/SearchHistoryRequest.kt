/*
 * Request body carrying a single user id under the JSON key userId.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SearchHistoryRequest(
    @SerializedName("userId") val userId: Int
)
