/*
 * Wraps the report categories read from JSON; the list itself may be null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UserReportCategoriesResponse(
    @SerializedName("categories") val categories: List<UserReportCategory>?
)
