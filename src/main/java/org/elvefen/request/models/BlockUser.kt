/*
 * Gson-mapped block reason holding a category id, free-text comment and reported messages.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BlockUser(@SerializedName("categoryId") val categoryId: Int?, @SerializedName("extraComment") val extraComment: String?, @SerializedName("messages") val messages: List<String>?)
