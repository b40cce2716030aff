package org.elvefen.stories_v2.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Arbitrates the story viewer's touch stream into four intents —
 * tap-forward, tap-backward, press-and-hold (pause), and swipe-down (dismiss).
 *
 * Raw [MotionEvent]s are fed through a single arbiter; the platform's
 * [GestureDetector] separates a long-press (hold) from a tap, so the two
 * never fight.
 */
class StoryGestureArbiter(
    context: Context,
    /** How far the drag must travel downward to dismiss, in raw pixels. */
    private val dismissThresholdPx: Float,
    private val listener: Listener,
) {

    interface Listener {
        /** Tap on the forward (right) 70% of the tap zone. */
        fun onTapForward()
        /** Tap on the back (left) 30% of the tap zone. */
        fun onTapBackward()
        /** A long-press began (`true`) or ended/cancelled (`false`). */
        fun onHoldChanged(holding: Boolean)
        /** A downward drag began. */
        fun onVerticalDragStart()
        /** The viewer follows the finger: raw downward travel, px, never negative. */
        fun onVerticalDrag(translationY: Float)
        /**
         * The drag finished. [dismiss] = travel crossed the threshold and the
         * viewer closes; `false` springs the card back. A *cancelled* gesture
         * also arrives as `dismiss = false`.
         */
        fun onVerticalDragRelease(dismiss: Boolean)
    }

    /**
     * The slop decides both when a touch stops counting as a tap and when a downward drag may
     * begin.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var dragging = false
    private var holding = false

    private val detector = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (!dragging) {
                    holding = true
                    listener.onHoldChanged(true)
                }
            }
        },
    )

    /**
     * Tap zone in the view's local Y coordinates. A tap outside it does nothing.
     */
    private var tapZoneTop = 0f
    /**
     * Until setTapZone is called, any tap at y ≥ 0 counts.
     */
    private var tapZoneBottom = Float.MAX_VALUE

    fun setTapZone(top: Float, bottom: Float) {
        tapZoneTop = top
        tapZoneBottom = bottom
    }

    /** [view] supplies the width for the tap zones and the parent for drag claims. */
    fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        // Every event, including DOWN, goes to the detector first so its long-press timing starts
        // with the gesture.
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates keep the measured travel unaffected if the viewer is
                // moved during the drag.
                downX = event.rawX
                downY = event.rawY
                moved = false
                dragging = false
                holding = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.rawY - downY
                val dx = event.rawX - downX
                // Once set, moved stays set until the gesture ends, so moving out and back still
                // is not a tap.
                if (!moved && (abs(dx) > touchSlop || abs(dy) > touchSlop)) moved = true
                // A dominantly-downward drag claims the gesture — but never while
                // a long-press holds.
                if (!dragging && !holding && dy > touchSlop && dy > abs(dx)) {
                    dragging = true
                    // Keep the parent from intercepting the rest of the gesture.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    listener.onVerticalDragStart()
                }
                // Dragging back above the start point reports 0, never a negative translation.
                if (dragging) listener.onVerticalDrag(dy.coerceAtLeast(0f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
                when {
                    dragging -> {
                        // Dismiss needs travel strictly beyond the threshold at release; a cancel
                        // never dismisses.
                        val dismiss = !cancelled &&
                            (event.rawY - downY) > dismissThresholdPx
                        listener.onVerticalDragRelease(dismiss)
                    }
                    holding -> listener.onHoldChanged(false)
                    // The branches are exclusive, so a drag or a hold never also produces a tap.
                    !cancelled && !moved -> handleTap(view, event.x, event.y)
                }
                dragging = false
                holding = false
                moved = false
            }
        }
        // Consume every event so the arbiter owns the whole gesture.
        return true
    }

    private fun handleTap(view: View, x: Float, y: Float) {
        if (y !in tapZoneTop..tapZoneBottom) return
        // With a 1000 px wide view, x below 300 steps backward and 300 or more steps forward.
        if (x < view.width * BACKWARD_ZONE) listener.onTapBackward() else listener.onTapForward()
    }

    private companion object {
        /** Back zone is the left 30% of the view; the rest is forward. */
        const val BACKWARD_ZONE = 0.3f
    }
}
