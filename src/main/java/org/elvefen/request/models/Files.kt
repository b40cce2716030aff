/*
 * Gson-mapped file record with a filename and a preload filename, plus four nullable strings read
 * from the JSON keys HD1, HD2, LD and SD.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Files(
    @SerializedName("filename")
    val filename: String?,
    @SerializedName("preload_filename")
    val preloadFilename: String?,
    @SerializedName("HD1")
    val hd1: String?,
    @SerializedName("HD2")
    val hd2: String?,
    @SerializedName("LD")
    val ld: String?,
    @SerializedName("SD")
    val sd: String?,
)
