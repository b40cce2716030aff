/*
 * Centre-crops a bitmap into a square through a matrix and draws it clipped to a path or
 * rectangle.
 */
package org.elvefen.media.view.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

import kotlin.math.roundToInt

object AvatarUtils {
    /**
     * Scales the shorter side to imageSize and centres the longer one, rounding the offset to
     * whole pixels; a 200 by 100 bitmap at size 50 gets scale 0.5 and dx -25. A null or recycled
     * bitmap leaves the matrix unchanged.
     */
    fun setBitmap(bitmap: Bitmap?, matrix: Matrix, imageSize: Int) {
        if (bitmap == null || bitmap.isRecycled) {
            return
        }

        val scale: Float
        var dx = 0f
        var dy = 0f

        if (bitmap.width > bitmap.height) {
            scale = imageSize / bitmap.height.toFloat()
            dx = (imageSize - bitmap.width * scale) * 0.5f
        } else {
            scale = imageSize / bitmap.width.toFloat()
            dy = (imageSize - bitmap.height * scale) * 0.5f
        }

        matrix.setScale(scale, scale)
        matrix.postTranslate(dx.roundToInt().toFloat(), dy.roundToInt().toFloat())
    }

    fun drawBitmap(
        canvas: Canvas,
        x: Int, y: Int, w: Int, h: Int,
        bitmap: Bitmap?,
        matrix: Matrix?,
        paint: Paint?,
        clipPath: Path?
    ) {
        if (bitmap != null) {
            // Translating first lets the clip and the matrix work relative to x, y; the save and
            // restore keep both from affecting later draws.
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())

            if (clipPath != null) {
                canvas.clipPath(clipPath)
            } else {
                canvas.clipRect(0, 0, w, h)
            }

            // A non-null matrix is required whenever a bitmap is passed.
            canvas.drawBitmap(bitmap, matrix!!, paint)
            canvas.restore()
        }
    }
}
