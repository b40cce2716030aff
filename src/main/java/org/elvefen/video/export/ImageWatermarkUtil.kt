package org.elvefen.video.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.elvefen.createWatermarkBitmap

/**
 * Utility for adding a username watermark to image files
 *
 * The watermark bitmap is generated at a size calculated from the image width
 * instead of being scaled afterwards.
 */
object ImageWatermarkUtil {

    /**
     * Watermark position constants
     */
    object Position {
        const val TOP_LEFT = 0
        const val TOP_RIGHT = 1
        const val BOTTOM_LEFT = 2
        const val BOTTOM_RIGHT = 3
        const val CENTER = 4
    }

    /**
     * Configuration for watermark appearance
     */
    data class WatermarkConfig(
        val position: Int = Position.BOTTOM_RIGHT,
        val offsetX: Int = 50,               // Offset from edge in pixels
        val offsetY: Int = 50,               // Offset from edge in pixels
        val targetWidthPercent: Float = 0.12f, // Default targetWidthPercent (12% of image width)
        val maxWidth: Int = 350,             // Maximum watermark width in pixels
        val quality: Int = 95,               // JPEG quality (0-100)
        @Deprecated("Not used")
        val scale: Float? = null
    )

    /**
     * Add watermark to image file
     *
     * outputPath may be the same as inputPath to overwrite the source image.
     *
     * @param context Application context
     * @param inputPath Source image path
     * @param outputPath Destination image path (can be same as inputPath for in-place editing)
     * @param username Username to display in watermark (without @)
     * @param userId User ID for copyright metadata
     * @param config Watermark configuration
     * @return false if the image could not be loaded or watermarked
     */
    fun addWatermark(
        context: Context,
        inputPath: String,
        outputPath: String,
        username: String,
        userId: Int,
        config: WatermarkConfig = WatermarkConfig()
    ): Boolean {
        /**
         * These are declared outside the try so that the finally block can recycle whatever was
         * allocated before a failure.
         */
        var sourceBitmap: Bitmap? = null
        var watermarkBitmap: Bitmap? = null
        var resultBitmap: Bitmap? = null

        /**
         * An early return from the load step still runs the finally block. Watermark width is
         * targetWidthPercent of the image width, capped at maxWidth: a 4000 px image gives 480,
         * capped to 350; a 1080 px image gives 129.6, truncated to 129.
         */
        return try {
            // 1. Load source image at full resolution
            sourceBitmap = loadBitmap(inputPath) ?: return false

            // 2. Calculate target watermark size based on image dimensions
            val targetWidth = minOf(
                (sourceBitmap.width * config.targetWidthPercent).toInt(),
                config.maxWidth
            )

            // 3. Generate watermark at the correct high-resolution size to preserve crispness
            watermarkBitmap = createWatermarkBitmap(context, "@$username", targetWidth)

            // 4. Apply watermark to source bitmap
            resultBitmap = applyWatermarkToBitmap(
                sourceBitmap,
                watermarkBitmap,
                config
            )

            // 5. Save result
            if (!saveBitmap(resultBitmap, outputPath, config.quality)) return false

            // 6. Add copyright metadata
            addCopyrightMetadata(outputPath, userId.toString())

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            // Cleanup all bitmaps (respect when they reference the same object)
            watermarkBitmap?.recycle()
            // applyWatermarkToBitmap returns the source itself when the source is already mutable
            // ARGB_8888. That shared object is recycled once, below, as sourceBitmap.
            if (resultBitmap != null && resultBitmap != sourceBitmap) {
                resultBitmap.recycle()
            }
            sourceBitmap?.recycle()
        }
    }

    /**
     * Load bitmap from file path with proper EXIF rotation
     */
    private fun loadBitmap(imagePath: String): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // decodeFile returns null for a missing or undecodable file, and the caller treats
            // null as a load failure.
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
                ?: return null

            // Only the three pure rotations are applied. Mirrored and transposed orientations fall
            // through, leaving the pixels unchanged.
            val exif = ExifInterface(imagePath)
            val rotation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f)
                else -> bitmap
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Rotate bitmap by given degrees
     */
    private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        val rotated = Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, matrix, true
        )
        // createBitmap can return the source instance itself. Recycling only when it differs keeps
        // the returned bitmap usable.
        if (rotated != source) {
            source.recycle()
        }
        return rotated
    }

    /**
     * Apply watermark bitmap to source bitmap
     */
    private fun applyWatermarkToBitmap(
        original: Bitmap,
        watermark: Bitmap,
        config: WatermarkConfig
    ): Bitmap {
        // A copy is made for immutable or non-ARGB_8888 input. The caller then owns two bitmaps
        // and must recycle both.
        val mutable = if (original.isMutable && original.config == Bitmap.Config.ARGB_8888) {
            original
        } else {
            original.copy(Bitmap.Config.ARGB_8888, true)
        }

        val canvas = Canvas(mutable)

        // Example for BOTTOM_RIGHT: a 1080x1920 image, a 129x40 watermark and 50 px offsets give x
        // = 901, y = 1830. Results are not clamped, so a negative value draws the watermark partly
        // outside the image.
        val x = calculatePositionX(
            mutable.width,
            watermark.width,
            config.position,
            config.offsetX
        )
        val y = calculatePositionY(
            mutable.height,
            watermark.height,
            config.position,
            config.offsetY
        )

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        canvas.drawBitmap(watermark, x, y, paint)

        return mutable
    }

    /**
     * Calculate horizontal watermark position based on position setting
     */
    private fun calculatePositionX(
        imageWidth: Int,
        watermarkWidth: Int,
        position: Int,
        offset: Int
    ): Float {
        // Values outside Position fall to the left edge here and to the bottom edge in
        // calculatePositionY, which amounts to BOTTOM_LEFT.
        return when (position) {
            Position.TOP_RIGHT, Position.BOTTOM_RIGHT -> {
                (imageWidth - watermarkWidth - offset).toFloat()
            }
            // Integer division happens before the conversion, so an odd gap rounds down: (1080 -
            // 129) / 2 = 475.
            Position.CENTER -> {
                ((imageWidth - watermarkWidth) / 2).toFloat()
            }
            else -> { // TOP_LEFT, BOTTOM_LEFT
                offset.toFloat()
            }
        }
    }

    /**
     * Calculate vertical watermark position based on position setting
     */
    private fun calculatePositionY(
        imageHeight: Int,
        watermarkHeight: Int,
        position: Int,
        offset: Int
    ): Float {
        return when (position) {
            Position.TOP_LEFT, Position.TOP_RIGHT -> {
                offset.toFloat()
            }
            Position.CENTER -> {
                ((imageHeight - watermarkHeight) / 2).toFloat()
            }
            else -> { // BOTTOM_LEFT, BOTTOM_RIGHT
                (imageHeight - watermarkHeight - offset).toFloat()
            }
        }
    }

    /**
     * Save bitmap to specified path as JPEG with high quality
     */
    private fun saveBitmap(bitmap: Bitmap, outputPath: String, quality: Int): Boolean {
        return try {
            // use closes the stream even if compress throws. The output file is created or
            // truncated before any pixels are written.
            FileOutputStream(File(outputPath)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Add copyright metadata to JPEG EXIF
     */
    private fun addCopyrightMetadata(imagePath: String, copyright: String) {
        // This must run after saveBitmap, because compress writes a JPEG with no EXIF. No
        // orientation tag is carried over, since the pixels are already rotated. Only IOException
        // is caught here; other exceptions reach addWatermark, which then returns false.
        try {
            val exif = ExifInterface(imagePath)
            exif.setAttribute(ExifInterface.TAG_COPYRIGHT, copyright)
            exif.saveAttributes()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Batch process multiple images with watermarks
     */
    fun addWatermarkBatch(
        context: Context,
        images: List<Pair<String, String>>,
        username: String,
        userId: Int,
        config: WatermarkConfig = WatermarkConfig(),
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Int {
        var successCount = 0
        // Each pair is (inputPath, outputPath). Progress is reported after every image, including
        // failed ones, on the calling thread.
        images.forEachIndexed { index, (inputPath, outputPath) ->
            if (addWatermark(context, inputPath, outputPath, username, userId, config)) {
                successCount++
            }
            onProgress?.invoke(index + 1, images.size)
        }
        return successCount
    }
}
