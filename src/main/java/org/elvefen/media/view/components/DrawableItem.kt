/*
 * Contract for self-drawn items: measure, then position, then draw and hit-test touches.
 */
package org.elvefen.media.view.components

import android.graphics.Canvas
import android.view.MotionEvent

interface DrawableItem {
    fun measure()

    fun setPosition(x: Float, y: Float)

    fun draw(canvas: Canvas)

    fun isPressed(event: MotionEvent?): Boolean
}
