/*
 * Gson-mapped response carrying the string id of an added comment.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class AddCommentResponse(@SerializedName("id") var id: String)
