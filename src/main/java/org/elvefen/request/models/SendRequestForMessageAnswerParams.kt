/*
 * Request body holding a single Long id, serialized under the key id.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SendRequestForMessageAnswerParams(
    @SerializedName("id") var id: Long
)
