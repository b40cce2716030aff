package org.elvefen.stories_v2.view.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent

import kotlin.math.abs
import kotlin.ranges.coerceIn

import org.elvefen.media.view.components.DrawableItem

/**
 * Multi-segment progress bar. Segments before the active one are filled
 * completely, the active one by its fraction, the rest show only the track.
 */
class ProgressComponent : DrawableItem {

   private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
   private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
   private val rect = RectF()

   private var barHeight = 0f
   private var gap = 0f

   /** Corner radius = half the bar height: pill-shaped segments. */
   private var corner = 0f
   private var segmentCount = 0
   private var activeIndex = 0
   private var activeFraction = 0f

   private var x = 0f
   private var y = 0f

   private var width = 0f

   fun setWidth(width: Float) {
      this.width = width
   }

   /**
    * Accept a fill-fraction update only when it changes the active segment or
    * moves the fill by at least [REDRAW_QUANTUM_PX] px. Returns whether a
    * redraw is needed.
    */
   fun setActive(index: Int, fraction: Float): Boolean {
      val clamped = fraction.coerceIn(0f, 1f)
      // Only a fraction change inside the same segment can be skipped. A new index always redraws,
      // and so does any update while the segment width can't be computed.
      val sameSlot = index == activeIndex && segmentCount > 0 && width > 0f
      if (sameSlot) {
         // Gaps sit only between segments. For example, width 300, gap 4 and 4 segments give (300
         // - 12) / 4 = 72 px.
         val segWidth = (width - gap * (segmentCount - 1)) / segmentCount
         // With a 72 px segment, a change of 0.005 moves the fill 0.36 px and is dropped. The
         // stored fraction stays put, so small steps add up until they reach the quantum.
         if (segWidth > 0f && abs(clamped - activeFraction) * segWidth < REDRAW_QUANTUM_PX) {
            return false
         }
      }
      activeIndex = index
      activeFraction = clamped
      return true
   }

   /**
    * A new segment count restarts progress at the first segment with an empty fill.
    */
   fun setSegments(count: Int) {
      segmentCount = count
      activeIndex = 0
      activeFraction = 0f
   }

   fun configure(barHeight: Float, gap: Float, trackColor: Int, fillColor: Int) {
      this.barHeight = barHeight
      this.gap = gap
      corner = barHeight / 2f
      trackPaint.color = trackColor
      fillPaint.color = fillColor
   }

   override fun measure() {}

   override fun draw(canvas: Canvas) {
      if (segmentCount <= 0 || width <= 0f) {
         return
      }
      val segWidth = (width - gap * (segmentCount - 1)) / segmentCount
      // This is negative when the gaps alone take up the width; nothing is drawn then.
      if (segWidth <= 0f) {
         return
      }

      var start = x
      for (i in 0 until segmentCount) {
         rect.set(start, y, start + segWidth, y + barHeight)
         canvas.drawRoundRect(rect, corner, corner, trackPaint)

         val f = when {
            i < activeIndex -> 1f
            i == activeIndex -> activeFraction
            else -> 0f
         }
         // The fill starts at the track's left edge and is drawn over it with the same corners.
         if (f > 0f) {
            rect.set(start, y, start + segWidth * f, y + barHeight)
            canvas.drawRoundRect(rect, corner, corner, fillPaint)
         }
         start += segWidth + gap
      }
   }

   override fun isPressed(event: MotionEvent?): Boolean = false

   override fun setPosition(x: Float, y: Float) {
      this.x = x
      this.y = y
   }

   private companion object {
      /** Smallest fill change, in px, that is worth a redraw. */
      const val REDRAW_QUANTUM_PX = 0.5f
   }
}
