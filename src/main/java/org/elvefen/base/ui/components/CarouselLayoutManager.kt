/*
 * Lays out children in one horizontal row and, after every scroll and layout pass, scales and
 * fades each child by how far its center is from the list's padded center. On attach it turns off
 * clipping, so shrunken neighbours stay visible in the padding. It then waits for the first child
 * to be measured, pads both sides so that child is centered, and attaches a pager snap helper only
 * after the next layout. Detaching removes any pending listener and the snap helper, so a reattach
 * starts over.
 */
package org.elvefen.base.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Carousel LinearLayoutManager that applies scale/alpha transforms
 * based on distance to the viewport center.
 */
@Keep
class CarouselLayoutManager(
    context: Context,
    private var scaleAmount: Float = 0.15f,
    private var minAlpha: Float = 0.5f
) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {

    /**
     * Used when inflated from XML; the attributes are never read, so scale and alpha keep their
     * defaults.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : this(context)

    private val snapHelper = PagerSnapHelper()
    /**
     * Kept so detaching can remove the listener if no child has attached yet.
     */
    private var paddingListener: RecyclerView.OnChildAttachStateChangeListener? = null

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.clipToPadding = false
        view.clipChildren = false
        installInitialCenteringListener(view)
    }

    // Once the first child is attached, pads the list so that child sits centered,
    // then attaches the snap helper after the next layout pass.
    private fun installInitialCenteringListener(rv: RecyclerView) {
        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(child: View) {
                // Removed at once so the centering runs for the first attached child only.
                rv.removeOnChildAttachStateChangeListener(this)
                OneShotPreDrawListener.add(child, Runnable {
                    val w = rv.width
                    val vw = child.width
                    // Half of the spare width, never negative; e.g. a list 1080 px wide and a
                    // child 800 px wide gives 140 px on each side.
                    val sidePad = Math.max(0, (w - vw) / 2)
                    if (sidePad != rv.paddingLeft) {
                        rv.setPadding(sidePad, rv.paddingTop, sidePad, rv.paddingBottom)
                    }
                    // Puts position 0's left edge at the new padding, which centers it.
                    scrollToPositionWithOffset(0, sidePad)
                    rv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            // Attached after the relayout so snapping works from the padded,
                            // centered positions.
                            snapHelper.attachToRecyclerView(rv)
                        }
                    })
                })
            }

            override fun onChildViewDetachedFromWindow(child: View) {}
        }
        paddingListener = listener
        rv.addOnChildAttachStateChangeListener(listener)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        paddingListener?.let { view.removeOnChildAttachStateChangeListener(it) }
        paddingListener = null
        snapHelper.attachToRecyclerView(null)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // Transforms follow the distance actually scrolled, which can be less than dx at either
        // end.
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        applyTransforms()
        return scrolled
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        applyTransforms()
    }

    private fun applyTransforms() {
        val center =
            (paddingLeft + width - paddingRight) / 2f
        // Skips work before the list has a usable width.
        if (center <= 0) return
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val width = getDecoratedRight(child) - getDecoratedLeft(child)
            if (width <= 0) continue
            val childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
            // Distance measured in child widths and capped at 1; e.g. a 200 px child whose center
            // is 100 px off gives 0.5, so with defaults scale is 1 - 0.15 × 0.5 = 0.925 and alpha
            // is 0.5 + 0.5 × 0.5 = 0.75.
            val dist = abs(childCenter - center) / width.toFloat()
            val distance = dist.coerceIn(0f, 1f)
            val scale = 1.0f - (scaleAmount * distance)
            child.scaleX = scale
            child.scaleY = scale
            val alpha = minAlpha + (1.0f - minAlpha) * (1.0f - distance)
            child.alpha = alpha
        }
    }
}
