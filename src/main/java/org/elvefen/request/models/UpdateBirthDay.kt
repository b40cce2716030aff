/*
 * Serializes to a single JSON field, birthday, which holds a non-null Long.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class UpdateBirthDay(
        @SerializedName("birthday")
        val birthday: Long
)
