/*
 * A single string key/value pair, mapped by Gson to JSON key and value.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class AddLogParams(
    @SerializedName("key") var key: String,
    @SerializedName("value") var value: String
)
