package org.elvefen.video.export

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import org.elvefen.createWatermarkBitmap

/**
 * Utility for exporting video with a watermark.
 * Wraps VideoWatermarkProcessor for simpler usage.
 */
object VideoExportUtil {

    private const val TAG = "VideoExportUtil"
    private const val WATERMARK_POSITION_INTERVAL_SEC = 5  // Change position every 5 seconds

    /**
     * Every ExportListener call is posted to the main looper, whatever thread the processor
     * reports from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var activeProcessor: VideoWatermarkProcessor? = null
    /**
     * Guards activeProcessor, which is written both by exportVideo/cancel and by processor
     * callbacks.
     */
    private val lock = Any()

    /**
     * Callback for export progress and completion
     */
    interface ExportListener {
        fun onProgress(percent: Int)
        fun onComplete(outputPath: String)
        fun onError(error: Exception)
    }

    /**
     * Export video with watermark
     *
     * Starting a new export cancels the one still running.
     *
     * @param context Application context
     * @param inputPath Path to source video file
     * @param outputPath Path for exported video (null = auto-generate in cache)
     * @param watermarkBitmap Watermark bitmap to overlay, or null for no watermark
     * @param listener Callback for progress and completion
     * @return false if the input file is missing or empty
     */
    fun exportVideo(
        context: Context,
        inputPath: String,
        outputPath: String?,
        watermarkBitmap: Bitmap?,
        listener: ExportListener
    ): Boolean {
        val inputFile = File(inputPath)
        // A missing or zero-length input returns false without calling the listener.
        if (!inputFile.exists() || inputFile.length() == 0L) {
            Log.e(TAG, "Input file invalid: $inputPath")
            return false
        }

        // If no watermark needed, just copy the file
        if (watermarkBitmap == null) {
            // Both posts go through the same handler, so onProgress(100) always precedes
            // onComplete. A copy failure goes to onError while the return value stays true.
            try {
                val finalOutput = outputPath ?: generateOutputPath(context)
                inputFile.copyTo(File(finalOutput), overwrite = true)
                mainHandler.post { listener.onProgress(100) }
                mainHandler.post { listener.onComplete(finalOutput) }
                return true
            } catch (e: Exception) {
                mainHandler.post { listener.onError(e) }
                return true
            }
        }

        val finalOutputPath = outputPath ?: generateOutputPath(context)

        // Once processing completes or fails, watermarkBitmap is recycled here, so callers must
        // not reuse it.
        lateinit var processor: VideoWatermarkProcessor
        processor = VideoWatermarkProcessor(
            inputPath = inputPath,
            outputPath = finalOutputPath,
            watermarkBitmap = watermarkBitmap,
            intervalSec = WATERMARK_POSITION_INTERVAL_SEC,
            listener = object : VideoWatermarkProcessor.Listener {
                override fun onProgress(percent: Int) {
                    mainHandler.post { listener.onProgress(percent) }
                }

                override fun onComplete(outputPath: String) {
                    // Recycle bitmap after processing done
                    watermarkBitmap.recycle()
                    synchronized(lock) {
                        if (activeProcessor === processor) activeProcessor = null
                    }
                    mainHandler.post { listener.onComplete(outputPath) }
                }

                override fun onError(error: Exception) {
                    // Recycle bitmap on error
                    watermarkBitmap.recycle()
                    synchronized(lock) {
                        if (activeProcessor === processor) activeProcessor = null
                    }
                    mainHandler.post { listener.onError(error) }
                }
            }
        )

        // The previous export is cancelled and replaced under the lock, so concurrent calls leave
        // only one active processor.
        synchronized(lock) {
            activeProcessor?.cancel()
            activeProcessor = processor
        }

        // Starting after registration ensures a callback clearing activeProcessor cannot run
        // before it is set.
        processor.start()
        Log.d(TAG, "Export started: $inputPath → $finalOutputPath")
        return true
    }

    /**
     * Cancel the current active export
     */
    fun cancel() {
        synchronized(lock) {
            activeProcessor?.cancel()
            activeProcessor = null
        }
    }

    /**
     * Create watermark bitmap from username
     * Convenience wrapper around createWatermarkBitmap
     *
     * @param context Application context
     * @param username Username to display (without @)
     * @param maxWidth Maximum watermark width in pixels
     * @return Watermark bitmap or null on error
     */
    fun createWatermarkFromUsername(
        context: Context,
        username: String,
        maxWidth: Int = 150
    ): Bitmap? {
        return try {
            // Any exception from bitmap creation is mapped to null.
            createWatermarkBitmap(context, "@$username", maxWidth)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create watermark bitmap", e)
            null
        }
    }

    /**
     * Generate output path in app's cache directory
     */
    private fun generateOutputPath(context: Context): String {
        val outputDir = File(context.cacheDir, "video_export")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        // The file name is the current time in milliseconds, so two calls within the same
        // millisecond get the same path.
        return File(outputDir, "${System.currentTimeMillis()}.mp4").absolutePath
    }
}
