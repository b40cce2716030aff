/*
 * Uploads a local file to a tus server in fixed-size PATCH chunks and resumes from whatever offset
 * the server reports. uploadFile first asks for the server's offset with a HEAD request. It then
 * sends the file through FileChunkRequestBody one chunk at a time, checks each returned
 * Upload-Offset and passes progress to the caller's callbacks. The URL is kept in a preferences
 * store keyed by file identity and is removed only when the upload completes. isRetryable sorts
 * failures: transient ones wait (Retry-After or jittered exponential backoff) and restart from
 * HEAD, while the others become TusPermanentUploadException.
 */
package org.elvefen.postuploader.tus_io

import android.content.Context

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlin.math.max
import kotlin.math.min

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

class TusUploadManager(private val context: Context) {
    private val urlStore: TusPreferencesURLStore by lazy {
        TusPreferencesURLStore(context.applicationContext)
    }

    /**
     * Derived from the shared client so its other settings carry over, with the write timeout
     * longest because request bodies here are up to 512 KiB.
     */
    private val client: OkHttpClient by lazy {
        ApplicationDependencies.getOkHttpClient().newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Blocks the calling thread on network calls and sleeps. It returns only after the server
     * confirms every byte. After the last retryable attempt it rethrows the original IOException;
     * for other errors it throws TusPermanentUploadException.
     */
    fun uploadFile(
        uploadUrl: String,
        file: File,
        contentType: String,
        onProgress: ((offset: Long, size: Long) -> Unit)?,
        onRetrying: (() -> Unit)?,
        getLocalOffset: () -> Long,
        saveLocalOffset: (Long) -> Unit
    ) {
        require(file.isFile) { "Upload source is not a file: ${file.absolutePath}" }
        val size = file.length()
        // Path, length and modification time together form the key, so a file rewritten in place
        // gets a new key and a new store entry.
        val fingerprint = fingerprint(file)
        // Resume a previously started upload of the same file if one is stored
        val resumeUrl = urlStore.get(fingerprint)?.takeIf { it == uploadUrl } ?: uploadUrl.also {
            urlStore.set(fingerprint, uploadUrl)
        }
        // toHttpUrl throws IllegalArgumentException on a malformed URL, so bad input fails here
        // before any request is sent.
        require(resumeUrl.toHttpUrl().isHttps && !resumeUrl.toHttpUrl().host.isIpLiteral()) {
            "TUS upload URL must use HTTPS with a DNS hostname"
        }
        Log.d(TAG, "Starting resumable upload: ${file.name}, type=$contentType, size=$size")

        // Counts passes across the whole upload and is never reset after progress, so five
        // failures in total end the call.
        var attempt = 1
        while (true) {
            try {
                // Every pass, including retries, restarts from the server's offset, so a chunk cut
                // off mid-send is resent from wherever the server stopped.
                val serverOffset = getServerOffset(resumeUrl, size)
                // The caller's offset is only compared and logged; the server's value always wins
                // and is saved next.
                val localOffset = getLocalOffset().coerceIn(0L, size)
                if (localOffset != serverOffset) {
                    Log.i(TAG, "Reconciling local offset $localOffset with server offset $serverOffset")
                }
                saveLocalOffset(serverOffset)
                var currentOffset = serverOffset
                onProgress?.invoke(currentOffset, size)

                while (currentOffset < size) {
                    // For a 1,300,000-byte file this gives chunks of 524,288, 524,288 and 251,424
                    // bytes.
                    val chunkSize = min(CHUNK_SIZE, size - currentOffset)
                    val confirmedOffset = uploadChunk(resumeUrl, file, currentOffset, chunkSize)
                    // A reply with no progress would loop forever, and one past size would skip
                    // the loop's end check, so both count as I/O errors and go through the retry
                    // logic.
                    if (confirmedOffset <= currentOffset || confirmedOffset > size) {
                        throw IOException("Invalid TUS Upload-Offset: $confirmedOffset (was $currentOffset, total $size)")
                    }
                    currentOffset = confirmedOffset
                    saveLocalOffset(currentOffset)
                    onProgress?.invoke(currentOffset, size)
                }

                urlStore.remove(fingerprint)
                // Clears the caller's offset so a later upload starts from zero.
                saveLocalOffset(0)
                Log.d(TAG, "Upload completed: ${file.name}, size=${size / 1024}KB")
                return
            } catch (error: IOException) {
                val isRetryable = error.isRetryable()
                val retryAfter = (error as? TusHttpException)?.retryAfterMs
                // A retryable error at the limit keeps its type so the caller can resume later;
                // all other errors are wrapped as permanent.
                if (!isRetryable || attempt >= MAX_ATTEMPTS) {
                    val severity = if (isRetryable) "paused after attempt $attempt" else "stopped after attempt $attempt"
                    Log.e(TAG, "Upload $severity; resume state was preserved", error)
                    if (isRetryable) throw error
                    throw TusPermanentUploadException(error)
                }
                // A server-sent Retry-After, even zero, replaces the computed backoff.
                val backoff = retryAfter ?: calculateBackoff(attempt)
                Log.w(TAG, "Transient upload failure ($attempt/$MAX_ATTEMPTS); retrying in ${backoff}ms", error)
                onRetrying?.invoke()
                sleepBeforeRetry(backoff)
                attempt++
            }
        }
    }

    private fun getServerOffset(uploadUrl: String, totalBytes: Long): Long {
        val request = Request.Builder()
            .url(uploadUrl)
            .head()
            .header("Tus-Resumable", TUS_VERSION)
            .build()

        client.newCall(request).execute().use { response ->
            response.ensureSuccessful()
            val offset = response.header("Upload-Offset")?.toLongOrNull()
                ?: throw IOException("TUS HEAD response is missing Upload-Offset")
            // The range includes totalBytes, which means the server already has the whole file and
            // no PATCH is sent.
            if (offset !in 0..totalBytes) {
                throw IOException("Invalid TUS server offset $offset for $totalBytes byte file")
            }
            return offset
        }
    }

    private fun uploadChunk(uploadUrl: String, file: File, offset: Long, length: Long): Long {
        val request = Request.Builder()
            .url(uploadUrl)
            .patch(FileChunkRequestBody(file, offset, length))
            .header("Tus-Resumable", TUS_VERSION)
            .header("Upload-Offset", offset.toString())
            .build()

        client.newCall(request).execute().use { response ->
            response.ensureSuccessful()
            // The new offset is returned unchecked; uploadFile validates it against the previous
            // offset and the size.
            return response.header("Upload-Offset")?.toLongOrNull()
                ?: throw IOException("TUS PATCH response is missing Upload-Offset")
        }
    }

    private fun Response.ensureSuccessful() {
        // The response body is not read; only the status and Retry-After header are kept.
        if (!isSuccessful) throw TusHttpException(code, parseRetryAfter(header("Retry-After")))
    }

    /**
     * Order matters: SSL errors and an interrupted thread are never retried, even for timeouts.
     * Other socket failures are matched by message text.
     */
    private fun IOException.isRetryable(): Boolean = when {
        this is TusHttpException -> code == 408 || code == 429 || code in 500..599
        this is SSLException -> false
        Thread.currentThread().isInterrupted -> false
        this is UnknownHostException -> true
        this is SocketTimeoutException -> true
        else -> this is InterruptedIOException && message?.contains("timeout", ignoreCase = true) == true ||
            this is SocketException && ((message ?: "").contains("reset", true) ||
                (message ?: "").contains("socket closed", true) ||
                (message ?: "").contains("broken pipe", true) ||
                (message ?: "").contains("abort", true))
    }

    private fun calculateBackoff(attempt: Int): Long {
        // Attempts 1 to 4 give 1000, 2000, 4000 and 8000 ms. Jitter adds up to half of that, so
        // attempt 3 waits 4000 to 5999 ms, never above 30000.
        val exponential = min(INITIAL_DELAY_MS * (1L shl (attempt - 1)), MAX_DELAY_MS)
        val jitter = ThreadLocalRandom.current().nextLong(max(1L, exponential / 2))
        return min(exponential + jitter, MAX_DELAY_MS)
    }

    private fun sleepBeforeRetry(delayMs: Long) {
        try {
            Thread.sleep(delayMs.coerceIn(0L, MAX_DELAY_MS))
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag and fails permanently so the upload loop stops instead
            // of retrying.
            Thread.currentThread().interrupt()
            throw TusPermanentUploadException(
                InterruptedIOException("TUS retry interrupted").apply { initCause(interrupted) }
            )
        }
    }

    private fun fingerprint(file: File): String =
        "${file.absolutePath}:${file.length()}:${file.lastModified()}"

    /**
     * A colon marks an IPv6 host; only digits and dots marks an IPv4 host, which also rejects an
     * all-digit name.
     */
    private fun String.isIpLiteral(): Boolean = contains(':') || matches(Regex("^[0-9.]+$"))

    // Retry-After is either a number of seconds or an HTTP date; both are capped at MAX_DELAY_MS
    private fun parseRetryAfter(value: String?): Long? {
        if (value == null || value.isBlank()) return null
        value.toLongOrNull()?.let { seconds ->
            return TimeUnit.SECONDS.toMillis(seconds.coerceAtLeast(0L)).coerceAtMost(MAX_DELAY_MS)
        }
        for (pattern in HTTP_DATE_FORMATS) {
            try {
                // SimpleDateFormat is not thread-safe, so a fresh one is built for each attempt;
                // non-lenient parsing rejects out-of-range fields.
                val format: DateFormat = SimpleDateFormat(pattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone("GMT")
                format.isLenient = false
                val date = format.parse(value)
                if (date != null) {
                    // A date already past gives 0, which means retry at once.
                    return (date.time - Date().time).coerceIn(0L, MAX_DELAY_MS)
                }
            } catch (e: ParseException) {
                // try the next format
            }
        }
        return null
    }

    /**
     * Each writeTo reopens the file and reads the range again, so the body can be written more
     * than once.
     */
    class FileChunkRequestBody(
        private val file: File,
        private val offset: Long,
        private val length: Long
    ) : RequestBody() {
        override fun contentType(): MediaType = TUS_MEDIA_TYPE
        override fun contentLength(): Long = length

        override fun writeTo(sink: BufferedSink) {
            RandomAccessFile(file, "r").use { source ->
                source.seek(offset)
                var remaining = length
                val buffer = ByteArray(64 * 1024)
                while (remaining > 0) {
                    val read = source.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
                    // The file got shorter than the size read at the start, so the chunk cannot be
                    // completed.
                    if (read == -1) throw IOException("Upload file ended before chunk was complete")
                    sink.write(buffer, 0, read)
                    remaining -= read
                }
            }
        }
    }

    /**
     * Holds the HTTP status for isRetryable and the parsed Retry-After delay in milliseconds, or
     * null.
     */
    class TusHttpException(
        val code: Int,
        val retryAfterMs: Long?
    ) : IOException("TUS request failed with HTTP $code")

    companion object {
        private const val TAG = "TusUploadManager"
        private const val TUS_VERSION = "1.0.0"
        private const val MAX_ATTEMPTS = 5
        private const val INITIAL_DELAY_MS = 1_000L
        private const val MAX_DELAY_MS = 30_000L
        /**
         * 524,288 bytes per PATCH.
         */
        private const val CHUNK_SIZE = 512 * 1024L
        /**
         * The content type tus requires for PATCH bodies.
         */
        private val TUS_MEDIA_TYPE = "application/offset+octet-stream".toMediaType()
        // The HTTP-date forms of RFC 7231: IMF-fixdate, obsolete RFC 850 and asctime.
        private val HTTP_DATE_FORMATS = listOf("EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy")
    }
}
