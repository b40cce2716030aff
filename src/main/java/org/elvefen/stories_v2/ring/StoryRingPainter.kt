package org.elvefen.stories_v2.ring

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * Draws one story ring state onto a [Canvas].
 *
 * Stateless about position: [draw] is handed the center, radius and seen fraction on every call.
 */
class StoryRingPainter {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    // The shader is rebuilt only when the gradient span changes; otherwise only its matrix is moved.
    private var gradient: LinearGradient? = null
    private var gradientSpan: Float = 0f
    private val gradientMatrix = Matrix()
    private val bounds = RectF()

    private var brandTop = 0
    private var brandBot = 0
    private var seenColor = 0

    // The loading spin is driven by time, so the painter remembers how far it has turned between
    // draws. `lastFrameNanos` is the previous frame's timestamp (0 = no prior loading frame).
    private var spinPhase = 0f
    private var lastFrameNanos = 0L

    /** Sets the stroke width and colors, and drops the cached gradient. */
    fun configure(strokePx: Float, brandTop: Int, brandBot: Int, seenColor: Int) {
        paint.strokeWidth = strokePx
        this.brandTop = brandTop
        this.brandBot = brandBot
        this.seenColor = seenColor
        // The colors are baked into the shader, so it has to be rebuilt after they change.
        gradient = null
    }

    /**
     * Paint one ring onto [canvas] centered at ([cx], [cy]) with [radiusPx] out to the stroke midline.
     * Returns `true` while the ring is animating (loading) so the caller can keep invalidating;
     * `false` when static.
     *
     * [alpha] fades the whole ring (1f = fully visible).
     */
    fun draw(canvas: Canvas, cx: Float, cy: Float, radiusPx: Float, seenFraction: Float, loading: Boolean, alpha: Float = 1f): Boolean {
        // Returning false here also ends the caller's invalidation loop.
        if (alpha <= 0f || radiusPx <= 0f) return false
        if (!loading) {
            lastFrameNanos = 0L // so the next loading frame starts with a zero time step
            // Example: seenFraction 0.25 at full alpha paints the gradient at alpha 191 and the
            // seen color at 63 over the same circle.
            val unseenAlpha = (1f - seenFraction) * alpha
            val seenAlpha = seenFraction * alpha
            if (unseenAlpha > 0f) {
                applyBrandGradient(cy, radiusPx)
                paint.alpha = (unseenAlpha * 255f).toInt()
                canvas.drawCircle(cx, cy, radiusPx, paint)
            }
            if (seenAlpha > 0f) {
                // A shader takes precedence over the color, so it is cleared before painting the
                // flat seen color.
                paint.shader = null
                // Color goes before alpha because setting a color also replaces the paint's alpha.
                paint.color = seenColor
                paint.alpha = (seenAlpha * 255f).toInt()
                canvas.drawCircle(cx, cy, radiusPx, paint)
            }
            return false
        }
        // Loading: paint the whole ring in one treatment — the brand gradient when mostly unseen,
        // otherwise the seen color.
        if (seenFraction < 0.5f) {
            applyBrandGradient(cy, radiusPx)
        } else {
            paint.shader = null
            paint.color = seenColor
        }
        paint.alpha = (255f * alpha).toInt()
        // Phase advances by real inter-frame time, one full period per SPIN_PERIOD_S.
        spinPhase = (spinPhase + frameDelta() / SPIN_PERIOD_S) % 1f
        // The base arc rotates and grows from empty to a full circle, then shrinks back.
        bounds.set(cx - radiusPx, cy - radiusPx, cx + radiusPx, cy + radiusPx)
        // Example: spinPhase 0.3 gives a start angle of 216° and breath 0.5, which is a full
        // circle.
        val baseStart = spinPhase * SPIN_TURNS * 360f % 360f
        val breath = spinPhase * SPIN_BREATHS % 1f
        if (breath < 0.5f) {
            canvas.drawArc(bounds, baseStart, breath * 2f * 360f, false, paint)
        } else {
            // In the second half the arc is drawn backward from one turn past baseStart. Its sweep
            // shrinks from −360° toward 0, so the arc contracts back onto baseStart.
            canvas.drawArc(bounds, baseStart + 360f, -(2f - breath * 2f) * 360f, false, paint)
        }
        // Short dashes evenly spaced around the ring, rotating with the base arc.
        for (i in 0 until DASH_COUNT) {
            val start = i * DASH_STEP + baseStart + DASH_OFFSET
            canvas.drawArc(bounds, start, DASH_LEN, false, paint)
        }
        return true
    }

    private fun applyBrandGradient(cy: Float, radiusPx: Float) {
        // The gradient is built once per span; per frame it is only translated via the matrix.
        val span = radiusPx * 2f
        val shader = gradient
        if (shader == null || gradientSpan != span) {
            gradient = LinearGradient(0f, 0f, 0f, span, brandTop, brandBot, Shader.TileMode.CLAMP)
            gradientSpan = span
        }
        // Local y 0 is mapped to the ring's top edge (cy − radius), so brandTop sits at the top
        // and brandBot at the bottom. Beyond that range, CLAMP extends the end colors.
        gradientMatrix.setTranslate(0f, cy - radiusPx)
        gradient?.setLocalMatrix(gradientMatrix)
        paint.shader = gradient
    }

    /** Seconds since the last frame, or 0 on the first loading frame. */
    private fun frameDelta(): Float {
        val now = System.nanoTime()
        val prev = lastFrameNanos
        // Negative steps clamp to 0. A 2 s stall counts as only 0.033 s, which advances the phase
        // by 0.0033.
        val dt = if (prev == 0L) 0f else ((now - prev) / 1_000_000_000f).coerceIn(0f, MAX_FRAME_DELTA_S)
        lastFrameNanos = now
        return dt
    }

    private companion object {
        // Per spin period the base arc turns SPIN_TURNS times and breathes SPIN_BREATHS times.
        private const val SPIN_PERIOD_S = 10f
        private const val SPIN_TURNS = 2f
        private const val SPIN_BREATHS = 5f
        // Cap the per-frame time step so a long stall resumes the spin in place instead of jumping.
        private const val MAX_FRAME_DELTA_S = 0.033f

        // Dashes evenly spaced around the ring.
        private const val DASH_COUNT = 16
        private const val DASH_LEN = 12.5f
        private const val DASH_OFFSET = 10f
        /**
         * 16 × 22.5° = 360°, so the dashes close the circle, and each 12.5° dash leaves a 10° gap.
         */
        private const val DASH_STEP = 22.5f
    }
}
