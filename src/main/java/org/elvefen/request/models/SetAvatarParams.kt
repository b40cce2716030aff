/*
 * Request body naming the file to use as avatar, under the key filename.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SetAvatarParams(
    @SerializedName("filename") var filename: String
)
