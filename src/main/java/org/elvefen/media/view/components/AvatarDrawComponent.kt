/*
 * Draws a circular avatar from a bitmap fetched with Glide, or from a fallback drawable while
 * there is none, with an optional ring border and alpha. loadImage starts a request sized to the
 * diameter. Glide's callbacks feed setBitmapInternal, which fits the bitmap to the circle through
 * AvatarUtils.setBitmap and fires the change listener so the host can redraw. setRequestManager
 * and setRadius must come before loadImage, and measure before drawing, because the request size
 * and the clip path are both built from radius.
 */
package org.elvefen.media.view.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.DrawableCompat

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class AvatarDrawComponent {

    private var radius = 0

    private var bitmap: Bitmap? = null
    /**
     * Starts at -1 so the first measure builds the path even for radius 0.
     */
    private var lastMeasuredRadius = -1

    private var requestManager: RequestManager? = null
    private var currentUrl: String? = null
    /**
     * Holds the single current request; clearing it through the RequestManager triggers
     * onLoadCleared, which drops the bitmap.
     */
    private var target: CustomTarget<Bitmap>? = null

    private val matrix = Matrix()
    private val outlinePath = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used only for faded bitmap draws; at full alpha AvatarUtils receives a null paint.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var hasBorder = false
    private var fallbackDrawable: Drawable? = null
    private var onChanged: (() -> Unit)? = null

    fun setOnChangedListener(listener: () -> Unit) {
        onChanged = listener
    }

    private val glideOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)

    fun setRequestManager(rm: RequestManager) { requestManager = rm }
    fun setRadius(radius: Int) { this.radius = radius }

    fun setBorderStyle(color: Int, strokeWidth: Float) {
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = color
        borderPaint.strokeWidth = strokeWidth
        // A zero width turns the ring off, although the paint is still updated.
        hasBorder = strokeWidth > 0f
    }

    fun setFallbackDrawable(icon: Drawable?) {
        fallbackDrawable = icon
    }

    fun setFallbackTint(color: Int) {
        // Tints only the drawable already set, so calling it before setFallbackDrawable does
        // nothing.
        fallbackDrawable?.let { DrawableCompat.setTint(it, color) }
    }

    fun loadImage(url: String?) {
        // A repeated URL, including null twice, is ignored, so this can run on every bind.
        if (url == currentUrl) return
        // Without a request manager it returns before recording the URL, so a later call with the
        // same URL still loads.
        val rm = requestManager ?: return

        currentUrl = url

        target?.let { rm.clear(it) }
        target = null

        if (url == null) {
            setBitmapInternal(null)
            return
        }

        // The request is decoded at the diameter, e.g. radius 24 gives 48 by 48.
        val size = radius * 2

        val t = object : CustomTarget<Bitmap>(size, size) {
            // All three callbacks go through setBitmapInternal, so a failed or cleared load shows
            // the fallback just as a null URL does.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                setBitmapInternal(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                setBitmapInternal(null)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                setBitmapInternal(null)
            }
        }

        target = t

        rm.asBitmap()
            .load(url)
            .apply(glideOptions)
            .override(size, size)
            .into(t)
    }

    fun measure() {
        if (radius != lastMeasuredRadius) {
            // The circle lies in local coordinates from 0 to the diameter, because
            // AvatarUtils.drawBitmap translates to the avatar's top-left before clipping.
            outlinePath.reset()
            outlinePath.addCircle(
                radius.toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                Path.Direction.CW
            )
            lastMeasuredRadius = radius
        }
    }

    fun draw(canvas: Canvas, x: Float, y: Float) {
        drawAt(canvas, x + radius, y + radius, 255)
    }

    fun drawCentered(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        alpha: Int = 255,
        drawBorder: Boolean = true
    ) {
        drawAt(canvas, cx, cy, alpha, drawBorder)
    }

    private fun drawAt(canvas: Canvas, cx: Float, cy: Float, alpha: Int, drawBorder: Boolean = true) {
        // Bounds are truncated to whole pixels, while the border uses the exact centre.
        val left = (cx - radius).toInt()
        val top = (cy - radius).toInt()
        val size = radius * 2

        if (bitmap == null) {
            val fallback = fallbackDrawable
            if (fallback != null) {
                fallback.setBounds(left, top, left + size, top + size)
                if (alpha < 255) {
                    val oldAlpha = fallback.alpha
                    // The requested alpha multiplies the drawable's own alpha, e.g. 200 at alpha
                    // 128 becomes 100; the old value is restored so later full draws are
                    // unchanged.
                    fallback.alpha = (oldAlpha * alpha) / 255
                    fallback.draw(canvas)
                    fallback.alpha = oldAlpha
                } else {
                    fallback.draw(canvas)
                }
            }
        } else {
            if (alpha < 255) {
                bitmapPaint.alpha = alpha
                AvatarUtils.drawBitmap(canvas, left, top, size, size, bitmap, matrix, bitmapPaint, outlinePath)
            } else {
                AvatarUtils.drawBitmap(canvas, left, top, size, size, bitmap, matrix, null, outlinePath)
            }
        }

        if (hasBorder && drawBorder) {
            if (alpha < 255) {
                val oldColor = borderPaint.alpha
                // Same scaling and restore as the fallback, applied to the border colour's alpha.
                borderPaint.alpha = (oldColor * alpha) / 255
                canvas.drawCircle(cx, cy, radius.toFloat(), borderPaint)
                borderPaint.alpha = oldColor
            } else {
                canvas.drawCircle(cx, cy, radius.toFloat(), borderPaint)
            }
        }
    }

    fun recycle() {
        // Resetting currentUrl lets the same URL load again on the next loadImage.
        target?.let { requestManager?.clear(it) }
        target = null
        bitmap = null
        currentUrl = null
    }

    fun hasBitmap(): Boolean = bitmap != null

    internal fun setBitmapInternal(b: Bitmap?) {
        bitmap = b
        // With radius still 0 the matrix is left unchanged, so the radius must be set before a
        // bitmap arrives for it to be scaled.
        if (b != null && radius > 0) {
            AvatarUtils.setBitmap(b, matrix, radius * 2)
        }
        onChanged?.invoke()
    }
}
