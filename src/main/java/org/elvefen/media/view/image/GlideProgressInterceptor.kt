/*
 * Reports download progress for chosen URLs by wrapping OkHttp response bodies. Callers register a
 * listener under a URL string. intercept looks that string up for each request and, on a match,
 * swaps in ProgressResponseBody, whose ProgressSource counts bytes as the body is read and calls
 * the listener on the reading thread.
 */
package org.elvefen.media.view.image

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

object GlideProgressInterceptor : Interceptor {

    /**
     * Keyed by URL string, and a second listener for the same URL replaces the first.
     */
    private val listeners = ConcurrentHashMap<String, GlideProgressListener>()

    fun addListener(url: String, listener: GlideProgressListener) {
        listeners[url] = listener
    }

    fun removeListener(url: String) {
        listeners.remove(url)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (listeners.isEmpty()) return response
        // Matches only when the request URL's string form equals the registered key; otherwise the
        // response passes through unchanged.
        val listener = listeners[chain.request().url.toString()] ?: return response
        val body = response.body ?: return response
        return response.newBuilder()
            .body(ProgressResponseBody(body, listener))
            .build()
    }

    class ProgressResponseBody(
        private val delegate: ResponseBody,
        private val listener: GlideProgressListener
    ) : ResponseBody() {
        /**
         * Built on the first source() call, so repeated calls share one counting stream and no
         * bytes are counted twice.
         */
        private val bufferedSource: BufferedSource by lazy {
            ProgressSource(
                delegate.source(),
                delegate.contentLength(),
                listener
            ).buffer()
        }

        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        override fun source(): BufferedSource = bufferedSource
    }

    class ProgressSource(
        source: Source,
        private val contentLength: Long,
        private val listener: GlideProgressListener
    ) : ForwardingSource(source) {
        private var totalBytesRead = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            if (bytesRead != -1L) totalBytesRead += bytesRead
            // An unknown length (-1) produces no callbacks. Example: for a 2000-byte body with 500
            // bytes read, percent is 25. The final -1 read reports the unchanged total again.
            if (contentLength > 0) {
                val percent = ((totalBytesRead * 100) / contentLength).toInt()
                listener.onProgress(totalBytesRead, contentLength, percent.coerceAtMost(100))
            }
            return bytesRead
        }
    }
}
