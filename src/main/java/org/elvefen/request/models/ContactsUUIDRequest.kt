/*
 * Request body carrying contact uuids; tomorrows is true unless the caller passes false.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ContactsUUIDRequest(
        @SerializedName("uuids")
        val uuids: List<String>,
        @SerializedName("tomorrows")
        val tomorrows: Boolean = true
)
