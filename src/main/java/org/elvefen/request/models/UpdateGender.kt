/*
 * Serializes to a single JSON field, gender, which holds a non-null Int.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UpdateGender(
        @SerializedName("gender")
        val gender: Int
)
