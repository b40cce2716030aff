package org.elvefen.base.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation that rounds each corner of the image with its own radius, in pixels
 * (0 keeps the corner square), so images set side by side can share one rounded outline.
 */
class CustomRoundedCornersTransformation(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomLeft: Float,
    private val bottomRight: Float,
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radii = floatArrayOf(
            topLeft, topLeft,
            topRight, topRight,
            bottomRight, bottomRight,
            bottomLeft, bottomLeft,
        )
        val path = Path().apply {
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        }
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun equals(other: Any?): Boolean =
        other is CustomRoundedCornersTransformation &&
            other.topLeft == topLeft && other.topRight == topRight &&
            other.bottomLeft == bottomLeft && other.bottomRight == bottomRight

    override fun hashCode(): Int =
        listOf(ID, topLeft, topRight, bottomLeft, bottomRight).hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(com.bumptech.glide.load.Key.CHARSET))
        messageDigest.update(
            ByteBuffer.allocate(16)
                .putFloat(topLeft).putFloat(topRight).putFloat(bottomLeft).putFloat(bottomRight)
                .array()
        )
    }

    private companion object {
        const val ID = "org.elvefen.base.ui.components.CustomRoundedCornersTransformation"
    }
}
