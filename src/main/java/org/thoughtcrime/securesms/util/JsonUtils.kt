package org.thoughtcrime.securesms.util

import com.google.gson.Gson
import java.io.IOException

/**
 * JSON reading and writing of plain objects (stands in for the missing host class), with Gson, so
 * the models' @SerializedName names apply.
 */
object JsonUtils {

  private val gson = Gson()

  @JvmStatic
  fun toJson(value: Any?): String = gson.toJson(value)

  @JvmStatic
  @Throws(IOException::class)
  fun <T> fromJson(json: String, type: Class<T>): T =
    try {
      gson.fromJson(json, type) ?: throw IOException("Empty JSON")
    } catch (e: com.google.gson.JsonParseException) {
      throw IOException(e)
    }
}
