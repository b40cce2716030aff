/*
 * Maps the camelCase property to the snake_case JSON key business_category_id.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SelectBusinessCategory(
    @SerializedName("business_category_id") val businessCategoryId: Int
)
