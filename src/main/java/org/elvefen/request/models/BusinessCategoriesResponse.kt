/*
 * Wraps one page of categories with its pagination data; either may be null if absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BusinessCategoriesResponse(
    @SerializedName("categories") val categories: List<Category>?,
    @SerializedName("pagination") val pagination: Pagination?
)
