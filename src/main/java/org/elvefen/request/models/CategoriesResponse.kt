/*
 * Top-level reply whose categories key Gson parses into Category objects.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class CategoriesResponse(
    @SerializedName("categories")
    val categories: List<Category>
)
