/*
 * Downloads an HLS video into a per-id cache directory, checks that the file is readable, burns a
 * username watermark into it, and passes the result to saveMedia. All progress goes through one
 * callback. The download fills 0–50%, the watermark fills 50–95%, and success ends at percent 100
 * with state 2. Any other failure reports state -1. The work directory is made before any step
 * runs and is deleted in the finally block whatever the outcome. The listener-based export is
 * bridged into a coroutine with suspendCancellableCoroutine, so cancelling the caller also stops
 * the export.
 */
package org.elvefen.video.export

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.elvefen.saveMedia
import org.elvefen.utils.HLSDownloader

object VideoDownloadManager {

    private const val TAG = "VideoDownloadManager"

    /**
     * Download video and apply watermark, then save to storage
     */
    suspend fun downloadVideoWithWatermark(
        context: Context,
        url: String,
        filename: String,
        id: Long,
        username: String,
        callback: (DownloadState) -> Unit
    ) {
        // Created outside the try so that the finally block always has a directory to delete.
        val workDir = createWorkDirectory(context, id)

        try {
            // Step 1: Download raw video
            val rawVideoPath = downloadVideo(url, workDir, id, callback)

            // Validate the downloaded video
            verifyVideoFile(rawVideoPath)

            // Reported only after verification passes, marking the top of the download band.
            callback(DownloadState(id, 1, 50, null))

            // Step 2: Apply watermark
            val watermarkedPath = applyWatermark(
                context = context,
                inputVideoPath = rawVideoPath,
                workDirectory = workDir,
                username = username,
                id = id,
                callback = callback
            )

            callback(DownloadState(id, 1, 95, null))

            // Step 3: Save to media storage
            saveToMediaStorage(context, filename, watermarkedPath)

            // Reached only if download, watermark and save all returned without throwing.
            callback(DownloadState(id, 2, 100, null))

        } catch (e: CancellationException) {
            Log.d(TAG, "Download cancelled for id=$id")
            // Rethrown so cancellation reaches the caller's scope instead of being reported as a
            // -1 state. The finally block still deletes the work directory.
            throw e
        } catch (e: Exception) {
            // Every non-cancellation failure lands here, including the verification exceptions.
            // The percent is reset to 0.
            callback(
                DownloadState(
                    id = id,
                    state = -1,
                    percent = 0,
                    error = e.localizedMessage ?: "Unknown error"
                )
            )
        } finally {
            cleanupWorkDirectory(workDir)
        }
    }

    /**
     * Creates isolated work directory for this download
     */
    private fun createWorkDirectory(context: Context, id: Long): File {
        // The name is keyed on id, e.g. id 42 gives cacheDir/video_download_42. A directory left
        // by an earlier run with the same id is wiped before it is recreated.
        return File(context.cacheDir, "video_download_$id").apply {
            // Clean up if exists
            if (exists()) {
                deleteRecursively()
            }
            mkdirs()
        }
    }

    /**
     * Download raw video file
     */
    private suspend fun downloadVideo(
        url: String,
        workDirectory: File,
        id: Long,
        callback: (DownloadState) -> Unit
    ): String = withContext(Dispatchers.IO) {
        val outputPath = "${workDirectory.path}/downloaded.mp4"

        // The downloader's progress is halved and truncated into the 0–50 band, e.g. 73 gives 36.
        // Its state and error pass through unchanged.
        HLSDownloader().downloadAndSave(
            hlsUrl = url,
            outputPath = outputPath,
            id = id,
            callback = { state ->
                val progressPercent = (state.percent * 0.5).toInt() // 0-50%
                callback(
                    DownloadState(
                        id = id,
                        state = state.state,
                        percent = progressPercent,
                        error = state.error
                    )
                )
            }
        )

        // Force disk flush before processing
        FileInputStream(File(outputPath)).use { stream ->
            stream.fd.sync()
        }

        // Log size of the written file
        val file = File(outputPath)
        // Only logged here. Emptiness is rejected later by verifyVideoFile.
        Log.d(TAG, "Downloaded file: ${file.length()} bytes")

        outputPath
    }

    /**
     * Apply watermark to the downloaded video
     */
    private suspend fun applyWatermark(
        context: Context,
        inputVideoPath: String,
        workDirectory: File,
        username: String,
        id: Long,
        callback: (DownloadState) -> Unit
    ): String = withContext(Dispatchers.IO) {
        // Suspends until a listener callback resumes or cancels the continuation, or until the
        // caller is cancelled.
        suspendCancellableCoroutine { continuation ->
            val outputPath = "${workDirectory.path}/watermarked.mp4"

            val watermarkBitmap = VideoExportUtil.createWatermarkFromUsername(context, username)
            // Fails before any export starts, so no cancellation handler is registered yet and
            // there is no bitmap to recycle.
            if (watermarkBitmap == null) {
                if (continuation.isActive) {
                    continuation.cancel(Exception("Failed to create watermark"))
                }
                return@suspendCancellableCoroutine
            }

            // Handle cancellation
            continuation.invokeOnCancellation {
                // Stops the running export and frees the watermark bitmap when the coroutine is
                // cancelled.
                VideoExportUtil.cancel()
                watermarkBitmap.recycle()
            }

            // Start async watermark export
            val started = VideoExportUtil.exportVideo(
                context = context,
                inputPath = inputVideoPath,
                outputPath = outputPath,
                watermarkBitmap = watermarkBitmap,
                listener = object : VideoExportUtil.ExportListener {
                    // Maps export progress into 50–95, e.g. 60 gives 50 + 27 = 77, and 100 gives
                    // 95.
                    override fun onProgress(percent: Int) {
                        // Map watermark progress from 50-95%
                        val totalPercent = 50 + (percent * 0.45).toInt()
                        callback(
                            DownloadState(
                                id = id,
                                state = 1, // Still downloading/processing
                                percent = totalPercent,
                                error = null
                            )
                        )
                    }

                    override fun onComplete(outputPath: String) {
                        // The isActive guard keeps a callback that arrives after cancellation from
                        // resuming a finished continuation. The path comes from the listener, not
                        // from the local outputPath.
                        if (continuation.isActive) {
                            continuation.resume(outputPath)
                        }
                    }

                    override fun onError(error: Exception) {
                        if (continuation.isActive) {
                            // Cancels with the export error as the cause, ending the suspension
                            // with a failure.
                            continuation.cancel(error)
                        }
                    }
                }
            )

            // A false return counts as failure: the bitmap is recycled and the continuation is
            // cancelled with an explanatory exception.
            if (!started) {
                watermarkBitmap.recycle()
                if (continuation.isActive) {
                    continuation.cancel(Exception("Failed to start watermark export"))
                }
            }
        }
    }

    /**
     * Save watermarked video to media storage
     */
    private suspend fun saveToMediaStorage(
        context: Context,
        filename: String,
        videoPath: String
    ): String? = withContext(Dispatchers.IO) {
        // Must finish before the finally block in downloadVideoWithWatermark deletes the directory
        // holding the watermarked file.
        context.saveMedia(filename, videoPath)
    }

    /**
     * Verify video file integrity
     */
    private suspend fun verifyVideoFile(filePath: String) = withContext(Dispatchers.IO) {
        val file = File(filePath)

        // Three checks run in order: the file exists, its length is non-zero, and its first bytes
        // can be read.
        if (!file.exists()) {
            throw Exception("Video file does not exist")
        }

        if (file.length() == 0L) {
            throw Exception("Video file is empty")
        }

        // Try to read first chunk
        try {
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(1024)
                // Reads up to 1024 bytes. A result of -1 means end of stream, which counts as
                // unreadable.
                val bytesRead = stream.read(buffer)
                if (bytesRead <= 0) {
                    throw Exception("Cannot read video file")
                }
            }
        } catch (e: Exception) {
            // Any failure inside, including the one thrown just above, is rewrapped, e.g. "Video
            // file is not readable: Cannot read video file".
            throw Exception("Video file is not readable: ${e.message}")
        }
    }

    /**
     * Clean up work directory and temporary files
     */
    private fun cleanupWorkDirectory(workDirectory: File) {
        try {
            // Errors are only logged, so cleanup inside finally never replaces the state already
            // reported to the callback.
            workDirectory.deleteRecursively()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup work directory", e)
        }
    }
}
