/*
 * Formats a wire protobuf request into one debug record and hands it to a sink, which defaults to
 * logcat. The record holds the class name, the byte count, the escaped toString text and the
 * Base64 of the encoded bytes. utf8Chunks then splits it into parts, and every part carries the
 * same random id so the parts can be joined again.
 */
package org.elvefen.request.clientapi

import android.annotation.SuppressLint
import android.util.Log
import com.squareup.wire.Message
import java.util.UUID
import okio.ByteString.Companion.toByteString

/** Debug-only complete protobuf request logging. */
object PaymentProtoRequestDebugLog {
  const val TAG = "ProtoHttpFullRequest"
  private const val CHUNK_BYTES = 3000

  const val ENABLED: Boolean = false

  fun log(
    message: Message<*, *>,
    encodedBytes: ByteArray,
    isDebug: Boolean = false,
    enabled: Boolean = ENABLED,
    sink: (String) -> Unit = ::writeLogcat
  ) {
    // Both flags must be true; with default arguments enabled is ENABLED, which is false, so
    // nothing is written.
    if (!isDebug || !enabled) return
    // Any exception thrown while formatting or by the sink is swallowed, so logging never fails
    // the caller.
    runCatching {
      val id = UUID.randomUUID().toString()
      val typed = message.toString().escapeLogControls()
      val payload = buildString {
        append("type=").append(message::class.java.name)
        append("; bytes=").append(encodedBytes.size)
        append("; typed=").append(typed)
        append("; protobuf_base64=").append(encodedBytes.toByteString().base64())
      }
      val chunks = payload.utf8Chunks()
      chunks.forEachIndexed { index, chunk ->
        sink("[FULL PAYMENT REQUEST id=$id part=${index + 1}/${chunks.size}] $chunk")
      }
    }
  }

  private fun String.escapeLogControls(): String = buildString(length) {
    this@escapeLogControls.forEach { ch ->
      when (ch) {
        '\r' -> append("\\r")
        '\n' -> append("\\n")
        '\t' -> append("\\t")
        else -> if (ch.code < 0x20 || ch.code == 0x7f || ch == '\u2028' || ch == '\u2029') {
          append("\\u").append(ch.code.toString(16).padStart(4, '0'))
        } else {
          append(ch)
        }
      }
    }
  }

  /**
   * Returns UTF-8-safe slices whose encoded text is at most 3000 bytes each.
   * Supplementary-plane code points are never split even though Java stores them as two chars.
   */
  private fun String.utf8Chunks(): List<String> {
    val result = mutableListOf<String>()
    var chunkStart = 0
    var bytes = 0
    var index = 0

    while (index < length) {
      val codePoint = Character.codePointAt(this, index)
      val codePointBytes =
        when {
          codePoint <= 0x7f -> 1
          codePoint <= 0x7ff -> 2
          codePoint <= 0xffff -> 3
          else -> 4
        }

      // The limit counts only the chunk text, not the part header. Example: 2999 ASCII chars then
      // "é" (2 bytes) gives 3001 > 3000, so part one is 2999 chars and "é" starts part two.
      if (bytes + codePointBytes > CHUNK_BYTES) {
        result += substring(chunkStart, index)
        chunkStart = index
        bytes = 0
      }

      bytes += codePointBytes
      index += Character.charCount(codePoint)
    }

    // An empty string still yields one empty chunk.
    result += substring(chunkStart)
    return result
  }

  @SuppressLint("WrongConstant")
  private fun writeLogcat(message: String) {
    Log.d(TAG, message)
  }
}
