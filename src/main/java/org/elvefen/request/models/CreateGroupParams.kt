package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/** Request for Create Group */
data class CreateGroupParams(
    @SerializedName("id") var id: String,
    @SerializedName("name") var name: String,
    @SerializedName("url") var url: String
)
