/*
 * Gson maps the JSON key "token" onto a nullable token field.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class DefaultResponse(@SerializedName("token") val token: String?)
