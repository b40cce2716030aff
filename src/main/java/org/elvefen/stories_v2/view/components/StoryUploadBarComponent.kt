package org.elvefen.stories_v2.view.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.roundToInt
import org.elvefen.media.view.components.LineText

/**
 * The story upload feedback, drawn in the footer band of the viewer:
 *
 *  - [StoryUploadPhase.Uploading]: a bar fills with the reported progress next to a percentage;
 *  - [StoryUploadPhase.Processing]: the bar runs an indeterminate sweep under the processing label;
 *  - [StoryUploadPhase.Failed]: the failure label plus a Delete button.
 *
 * Pure canvas + [LineText], no child View is required.
 */
class StoryUploadBarComponent {

    // Text labels ------------------------------------------------------------------------------

    private val label = LineText(Paint.Align.LEFT)
    private val percent = LineText(Paint.Align.RIGHT)
    private val deleteBtn = LineText(Paint.Align.LEFT)

    // Paints & geometry ------------------------------------------------------------------------

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val barRect = RectF()
    private val fillRect = RectF()

    private var sidePadding = 0f
    private var footerHeight = 0f
    private var barHeight = 0f
    private var barCorner = 0f
    private var pillPadding = 0f

    /** Top y of the footer band (set by [layout]). */
    private var top = 0f
    private var viewWidth = 0

    private var phase: StoryUploadPhase? = null

    /** Drives the indeterminate sweep; frame timing is reset whenever Processing starts. */
    private var indetPhase = 0f
    private var lastFrameNanos = 0L

    private var strUploading = ""
    private var strProcessing = ""
    private var strFailed = ""

    /** Invoked after each Processing frame is drawn, so the host keeps redrawing the sweep. */
    private var onChanged: (() -> Unit)? = null

    val isActive: Boolean get() = phase != null

    // Public API -------------------------------------------------------------------------------

    fun configure(
        sidePadding: Float,
        footerHeight: Float,
        textSize: Int,
        pillHeight: Float,
        brandColor: Int,
        trackColor: Int,
        errorColor: Int,
        textColor: Int,
        uploading: String,
        processing: String,
        failed: String,
        delete: String,
    ) {
        this.sidePadding = sidePadding
        this.footerHeight = footerHeight
        // With a 200 px footer the bar is 11 px tall with 5.5 px corners, giving pill-shaped ends.
        this.barHeight = footerHeight * 0.055f
        this.barCorner = barHeight / 2f
        this.pillPadding = sidePadding * 0.7f
        this.strUploading = uploading
        this.strProcessing = processing
        this.strFailed = failed

        trackPaint.color = trackColor
        fillPaint.color = brandColor
        label.setTextSize(textSize); label.setColor(textColor)
        percent.setTextSize(textSize); percent.setColor(textColor)
        deleteBtn.setTextSize(textSize); deleteBtn.setColor(textColor); deleteBtn.setText(delete)
        deleteBtn.setBackground(errorColor, pillHeight / 2f, pillPadding)
        deleteBtn.setTouchPaddingV(pillPadding.toInt())
    }

    fun setOnChangedListener(listener: () -> Unit) {
        onChanged = listener
    }

    fun setPhase(phase: StoryUploadPhase?) {
        this.phase = phase
        label.setText(
            when (phase) {
                is StoryUploadPhase.Uploading -> strUploading
                StoryUploadPhase.Processing -> strProcessing
                StoryUploadPhase.Failed -> strFailed
                null -> null
            },
        )
        // Restarting the frame clock means a return to Processing resumes the sweep where it
        // stopped instead of jumping by the time spent in other phases.
        if (phase is StoryUploadPhase.Processing) lastFrameNanos = 0L
        relayout()
    }

    /** @param top top y of the footer band. */
    fun layout(viewWidth: Int, top: Float) {
        this.viewWidth = viewWidth
        this.top = top
        relayout()
    }

    private fun relayout() {
        // Both setPhase and layout call this, so whichever runs last does the work once a width
        // and a phase exist.
        if (viewWidth == 0 || phase == null) return
        val rightEdge = viewWidth - sidePadding
        val labelY = top + footerHeight * 0.42f

        // Measure the delete button and, in the Failed phase, reserve room for it so the
        // label's ellipsis lands before it.
        deleteBtn.breakText(viewWidth, "")
        val reservedTrailing = when (phase) {
            is StoryUploadPhase.Failed -> deleteBtn.width + 2f * pillPadding + sidePadding
            // While uploading, keep room for the widest percentage ("100%") on the same baseline.
            is StoryUploadPhase.Uploading -> {
                percent.setText("100%")
                percent.breakText(viewWidth, "")
                percent.width + sidePadding
            }
            else -> 0f
        }
        // Clamped at zero so a very narrow view never passes a negative width.
        val labelMaxWidth = (rightEdge - sidePadding - reservedTrailing).toInt().coerceAtLeast(0)
        label.breakText(labelMaxWidth, "…")
        label.setPosition(sidePadding, labelY)

        percent.setPosition(rightEdge, labelY)
        deleteBtn.setPosition(rightEdge - deleteBtn.width - pillPadding, labelY)

        val barTop = top + footerHeight * 0.56f
        barRect.set(sidePadding, barTop, rightEdge, barTop + barHeight)
    }

    fun draw(canvas: Canvas) {
        when (val phase = phase) {
            is StoryUploadPhase.Uploading -> {
                canvas.drawRoundRect(barRect, barCorner, barCorner, trackPaint)
                val progress = phase.progress.coerceIn(0f, 1f)
                fillRect.set(
                    barRect.left,
                    barRect.top,
                    barRect.left + barRect.width() * progress,
                    barRect.bottom,
                )
                // The fill is only drawn once it is at least as wide as the bar is tall, so both
                // rounded ends fit.
                if (fillRect.width() >= barHeight) {
                    canvas.drawRoundRect(fillRect, barCorner, barCorner, fillPaint)
                }
                // For example, a progress of 0.456 shows as "46%".
                percent.setText("${(progress * 100f).roundToInt()}%")
                // The text changes every frame, so it is measured again here.
                percent.breakText(viewWidth, "")
                label.draw(canvas)
                percent.draw(canvas)
            }

            StoryUploadPhase.Processing -> {
                canvas.drawRoundRect(barRect, barCorner, barCorner, trackPaint)
                // Indeterminate sweep, clipped to the bar's rect.
                indetPhase = (indetPhase + frameDelta() / INDET_PERIOD_S) % 1f
                val sweepWidth = barRect.width() * 0.3f
                // The sweep starts fully left of the bar and ends fully past its right edge. For a
                // bar at x 0 with width 300, the sweep is 90 wide and its left goes from -90 to
                // 300.
                val sweepLeft = barRect.left - sweepWidth +
                    (barRect.width() + sweepWidth) * indetPhase
                // Saving and restoring keeps the clip from cutting off the label drawn after it.
                val save = canvas.save()
                canvas.clipRect(barRect)
                fillRect.set(sweepLeft, barRect.top, sweepLeft + sweepWidth, barRect.bottom)
                canvas.drawRoundRect(fillRect, barCorner, barCorner, fillPaint)
                canvas.restoreToCount(save)
                label.draw(canvas)
                onChanged?.invoke()
            }

            StoryUploadPhase.Failed -> {
                label.draw(canvas)
                deleteBtn.draw(canvas)
            }

            null -> Unit
        }
    }

    /** True when [event] hits the delete button of the Failed phase. */
    fun hitDelete(event: MotionEvent): Boolean =
        phase is StoryUploadPhase.Failed && deleteBtn.isPressed(event)

    private fun frameDelta(): Float {
        val now = System.nanoTime()
        val last = lastFrameNanos
        // The first frame after a reset advances nothing, and any gap is clamped to 0..33 ms, so a
        // stall or a clock step never makes the sweep jump.
        val delta = if (last == 0L) 0f else ((now - last) / 1_000_000_000f).coerceIn(0f, MAX_FRAME_DELTA_S)
        lastFrameNanos = now
        return delta
    }

    companion object {
        private const val INDET_PERIOD_S = 1.1f
        private const val MAX_FRAME_DELTA_S = 0.033f
    }
}
