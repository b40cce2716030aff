/*
 * Turns down, move, up and cancel coordinates into scroll, drag, fling, release or tap callbacks
 * on Listener. onDown must start each gesture: it clears the axis and sets the down and last
 * points. onMove locks one axis once the offset from down leaves touchSlop, then forwards deltas
 * between moves. onUp reports by that axis and resets it.
 */
package org.elvefen.stories_v2.tray

import kotlin.math.abs

/**
 * Чистая state-машина распределения жеста по треку — без MotionEvent и Context.
 *
 * Решает horizontal-vs-vertical конфликт по направлению и порогу slop;
 * без выбранной оси отпускание считается tap.
 */
class StoryTrayGestureArbiter(
    private val touchSlop: Float,
    private val minFlingVelocity: Float,
    private val listener: Listener,
) {
    enum class Axis { NONE, HORIZONTAL, VERTICAL }

    interface Listener {
        fun onHorizontalScroll(dx: Float)

        fun onHorizontalFling(velocityX: Float)

        fun onVerticalDrag(dy: Float)

        /** Отпускание вертикального жеста. */
        fun onVerticalRelease(velocityY: Float)

        fun onTap(
            x: Float,
            y: Float,
        )
    }

    private var axis = Axis.NONE
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    fun onDown(
        x: Float,
        y: Float,
    ) {
        axis = Axis.NONE
        downX = x
        downY = y
        lastX = x
        lastY = y
    }

    fun onMove(
        x: Float,
        y: Float,
    ) {
        if (axis == Axis.NONE) {
            val ax = x - downX
            val ay = y - downY
            // Ось выбирается по доминирующему смещению от down после выхода за slop.
            if (abs(ax) > touchSlop || abs(ay) > touchSlop) {
                // Ties go horizontal: with slop 8, an offset of (10, -10) picks HORIZONTAL.
                axis = if (abs(ax) >= abs(ay)) Axis.HORIZONTAL else Axis.VERTICAL
            }
        }
        when (axis) {
            // Deltas are taken from the previous move: with slop 8, moves to x=5 then x=12 lock
            // the axis at 12 and send dx=7.
            Axis.HORIZONTAL -> listener.onHorizontalScroll(x - lastX)
            Axis.VERTICAL -> listener.onVerticalDrag(y - lastY)
            Axis.NONE -> Unit
        }
        lastX = x
        lastY = y
    }

    fun onUp(
        x: Float,
        y: Float,
        velocityX: Float,
        velocityY: Float,
    ) {
        when (axis) {
            Axis.HORIZONTAL ->
                if (abs(velocityX) > minFlingVelocity) listener.onHorizontalFling(velocityX)
            Axis.VERTICAL -> listener.onVerticalRelease(velocityY)
            Axis.NONE -> listener.onTap(x, y)
        }
        axis = Axis.NONE
    }

    fun onCancel() {
        // No callback is made, so a cancelled vertical drag gets no onVerticalRelease.
        axis = Axis.NONE
    }
}
