package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/** Response for Delete Comment */
data class DeleteCommentResponse(@SerializedName("id") val id: String)
