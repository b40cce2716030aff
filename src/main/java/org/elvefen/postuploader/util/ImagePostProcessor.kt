/*
 * Re-encodes picked images to JPEG files in a caller-given directory and returns each file's
 * absolute path with a freshly generated identifier. processImages runs convertToJpeg on each URI
 * in order and drops any URI that fails or yields an empty file, so the result can be shorter than
 * the input.
 */
package org.elvefen.postuploader.util

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.mms.DecryptableStreamUriLoader
import org.thoughtcrime.securesms.util.BitmapDecodingException
import org.thoughtcrime.securesms.util.ImageCompressionUtil

/**
 * Handles image processing for community posts: re-encoding to JPEG.
 */
object ImagePostProcessor {

  private const val TAG = "ImagePostProcessor"

  /**
   * Passed to ImageCompressionUtil.compress as the size limit, together with IMAGE_QUALITY.
   */
  private const val MAX_IMAGE_DIMENSION = 4096
  private const val IMAGE_QUALITY = 85

  data class ImageProcessResult(
    val path: String,
    val uuid: String
  )

  /**
   * Processes a list of image URIs: re-encodes to JPEG.
   * Returns the results for the images that were converted; failures are skipped.
   */
  fun processImages(context: Context, uris: List<Uri>, outputDir: File): List<ImageProcessResult> {
    return uris.mapNotNull { convertToJpeg(context, it, outputDir) }
  }

  private fun convertToJpeg(context: Context, uri: Uri, outputDir: File): ImageProcessResult? {
    return try {
      val outputFile = File(outputDir, "post_media_${UUID.randomUUID()}.jpg")
      val compressed = ImageCompressionUtil.compress(
        context,
        "image/jpeg",
        DecryptableStreamUriLoader.DecryptableUri(uri),
        MAX_IMAGE_DIMENSION,
        IMAGE_QUALITY
      )
      FileOutputStream(outputFile).use { it.write(compressed.data) }
      // A missing or empty output file yields null, so the image is dropped.
      if (outputFile.exists() && outputFile.length() > 0) {
        // The uuid is a second random UUID, not the one in the file name.
        ImageProcessResult(outputFile.absolutePath, UUID.randomUUID().toString())
      } else null
    } catch (e: BitmapDecodingException) {
      Log.e(TAG, "Failed to decode image: $uri", e)
      null
    } catch (e: Exception) {
      Log.e(TAG, "Failed to convert image to JPEG: $uri", e)
      null
    }
  }
}
