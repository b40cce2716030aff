package org.whispersystems.signalservice.internal.util

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException

/** JSON bodies of the service's HTTP calls. */
object JsonUtil {

  private val gson = Gson()

  @JvmStatic
  fun toJson(value: Any): String = gson.toJson(value)

  /** The body read as [type]; a body that is no JSON object of it throws IOException. */
  @JvmStatic
  @Throws(IOException::class)
  fun <T> fromJsonResponse(json: String, type: Class<T>): T =
    try {
      gson.fromJson(json, type) ?: throw IOException("Empty JSON response")
    } catch (e: JsonParseException) {
      throw IOException(e)
    }
}
