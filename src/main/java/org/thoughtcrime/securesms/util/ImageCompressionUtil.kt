package org.thoughtcrime.securesms.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.thoughtcrime.securesms.mms.DecryptableStreamUriLoader.DecryptableUri

/**
 * Re-encodes a picked image: upright (its EXIF rotation applied), no side longer than a maximum,
 * in the asked format and quality.
 */
object ImageCompressionUtil {

  class Result(val data: ByteArray, val mimeType: String, val width: Int, val height: Int)

  /**
   * [glideModel] is the picked media ([DecryptableUri]). [contentType] is "image/jpeg", "image/png"
   * or "image/webp"; anything else is written as JPEG.
   */
  @JvmStatic
  @Throws(BitmapDecodingException::class)
  fun compress(context: Context, contentType: String, glideModel: Any, maxDimension: Int, quality: Int): Result {
    val uri = (glideModel as? DecryptableUri)?.uri ?: throw BitmapDecodingException("Unsupported model: $glideModel")
    val resolver = context.contentResolver
    fun open(): InputStream = resolver.openInputStream(uri) ?: throw BitmapDecodingException("Can't open $uri")

    try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      open().use { BitmapFactory.decodeStream(it, null, bounds) }
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw BitmapDecodingException("Not an image: $uri")

      // Powers of two keep the decode cheap; the exact size comes from the scaling below.
      var sample = 1
      while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension) sample *= 2
      val decoded = open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        ?: throw BitmapDecodingException("Decoding failed: $uri")

      val rotation = open().use { ExifInterface(it).rotationDegrees }
      val scale = minOf(1f, maxDimension.toFloat() / maxOf(decoded.width, decoded.height))
      val matrix = Matrix().apply {
        postScale(scale, scale)
        postRotate(rotation.toFloat())
      }
      val bitmap = if (scale < 1f || rotation != 0) {
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { if (it !== decoded) decoded.recycle() }
      } else {
        decoded
      }

      val (format, mimeType) = when (contentType) {
        "image/png" -> Bitmap.CompressFormat.PNG to "image/png"
        "image/webp" -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP to "image/webp"
        else -> Bitmap.CompressFormat.JPEG to "image/jpeg"
      }
      val out = ByteArrayOutputStream()
      if (!bitmap.compress(format, quality, out)) throw BitmapDecodingException("Encoding failed: $uri")
      val result = Result(out.toByteArray(), mimeType, bitmap.width, bitmap.height)
      bitmap.recycle()
      return result
    } catch (e: IOException) {
      throw BitmapDecodingException(e)
    }
  }
}
