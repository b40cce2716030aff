/*
 * Gson-mapped file entry holding a Size, a filename and a preload filename, all nullable.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class File(
    @SerializedName("size")
    val size: Size? = null,
    @SerializedName("filename")
    val filename: String? = null,
    @SerializedName("preload_filename")
    val preloadFilename: String? = null,
)
