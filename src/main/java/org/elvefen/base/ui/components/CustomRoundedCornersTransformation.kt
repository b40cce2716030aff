/*
 * Glide runs this transformation to round each of the four corners by its own radius. The same
 * four radii, along with the class name, feed the disk cache key, equals and hashCode. Glide
 * therefore caches and reuses a result only for an identical set of radii.
 */
package org.elvefen.base.ui.components

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Rounds each corner of an image by its own radius in pixels (0 keeps the corner square), for
 * image rows where only the outer corners of the row are rounded.
 */
class CustomRoundedCornersTransformation(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomLeft: Float,
    private val bottomRight: Float,
) : BitmapTransformation() {

    /**
     * Glide's roundedCorners takes the bottom corners in the order bottomRight, bottomLeft, so the
     * last two arguments are swapped here. outWidth and outHeight are not used; the bitmap keeps
     * the size it arrives with.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, topLeft, topRight, bottomRight, bottomLeft)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // 16 bytes hold the four 4-byte floats in a fixed order, so two sets of radii that differ
        // in any corner give different cache keys.
        messageDigest.update(
            ByteBuffer.allocate(16).putFloat(topLeft).putFloat(topRight).putFloat(bottomLeft).putFloat(bottomRight).array()
        )
    }

    override fun equals(other: Any?): Boolean =
        other is CustomRoundedCornersTransformation &&
            topLeft == other.topLeft && topRight == other.topRight &&
            bottomLeft == other.bottomLeft && bottomRight == other.bottomRight

    /**
     * The hash covers the same fields as equals, plus the constant ID, so equal transformations
     * always hash alike.
     */
    override fun hashCode(): Int =
        listOf(ID, topLeft, topRight, bottomLeft, bottomRight).hashCode()

    private companion object {
        const val ID = "org.elvefen.base.ui.components.CustomRoundedCornersTransformation"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
