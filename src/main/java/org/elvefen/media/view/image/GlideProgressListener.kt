/*
 * Callback with cumulative bytes read, total length and percent.
 */
package org.elvefen.media.view.image

fun interface GlideProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, percent: Int)
}
