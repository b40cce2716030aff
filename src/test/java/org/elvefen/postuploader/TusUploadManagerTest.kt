package org.elvefen.postuploader

import java.io.File
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.elvefen.postuploader.tus_io.TusPermanentUploadException
import org.elvefen.postuploader.tus_io.TusUploadManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * The TUS upload of a post's files (job I2) against a TUS endpoint answered in-process: a resume
 * starts at the offset the server holds, whatever the device saved, and a server that does not move
 * the offset forward stops the upload for good.
 */
@RunWith(RobolectricTestRunner::class)
class TusUploadManagerTest {

  /** The bytes the endpoint holds; [advance] false makes every PATCH report the old offset. */
  private class FakeTusServer(var received: ByteArray = ByteArray(0), var advance: Boolean = true) : Interceptor {
    val patchOffsets = mutableListOf<Long>()

    override fun intercept(chain: Interceptor.Chain): Response {
      val request = chain.request()
      val builder = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).message("OK")
        .body(ByteArray(0).toResponseBody(null))
      return when (request.method) {
        "HEAD" -> builder.code(200).header("Upload-Offset", received.size.toString()).build()
        "PATCH" -> {
          val offset = request.header("Upload-Offset")!!.toLong()
          patchOffsets += offset
          val chunk = Buffer().also { request.body!!.writeTo(it) }.readByteArray()
          if (advance) received = received.copyOf(offset.toInt()) + chunk
          builder.code(204).header("Upload-Offset", received.size.toString()).build()
        }
        else -> builder.code(405).build()
      }
    }
  }

  private val server = FakeTusServer()
  private val file: File = File.createTempFile("post", ".bin").apply {
    writeBytes(ByteArray(1_300_000) { (it % 251).toByte() })
    deleteOnExit()
  }

  @Before
  fun useFakeServer() {
    ApplicationDependencies::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
      .set(null, OkHttpClient.Builder().addInterceptor(server).build())
  }

  private fun upload(url: String, savedOffset: Long, saved: MutableList<Long>) =
    TusUploadManager(RuntimeEnvironment.getApplication()).uploadFile(
      uploadUrl = url,
      file = file,
      contentType = "video/mp4",
      onProgress = null,
      onRetrying = null,
      getLocalOffset = { savedOffset },
      saveLocalOffset = { saved += it },
    )

  @Test
  fun resumeStartsAtTheServerOffsetNotTheSavedOne() {
    // An earlier run got 600 000 bytes to the server but saved only 100 000 on the device.
    server.received = file.readBytes().copyOf(600_000)
    val saved = mutableListOf<Long>()

    upload("https://localhost/files/resume", savedOffset = 100_000, saved = saved)

    assertEquals(600_000L, server.patchOffsets.first())
    assertArrayEquals(file.readBytes(), server.received)
    assertEquals(600_000L, saved.first())
    assertEquals(0L, saved.last())
  }

  @Test
  fun anOffsetThatDoesNotMoveStopsTheUpload() {
    server.advance = false
    try {
      upload("https://localhost/files/stuck", savedOffset = 0, saved = mutableListOf())
      fail("a PATCH that does not advance must stop the upload")
    } catch (expected: TusPermanentUploadException) {
      // One PATCH only: the stuck offset is not retried in a loop.
      assertEquals(listOf(0L), server.patchOffsets)
    }
  }
}
