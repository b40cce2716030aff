/*
 * Gson maps the JSON field upload_url onto this single upload URL.
 */
package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

data class CoverUploadUrl(
	@SerializedName("upload_url") val uploadUrl: String
)
