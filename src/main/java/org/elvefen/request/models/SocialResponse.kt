package org.elvefen.request.models

import com.google.gson.annotations.SerializedName
import org.elvefen.request.ErrorResponse

/**
 * The JSON envelope of the older social endpoints: success tells whether the call worked, data
 * carries the result and error what went wrong. data and error are null when the body leaves
 * them out.
 */
data class SocialResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: T?,
    @SerializedName("error") val error: ErrorResponse?
)
