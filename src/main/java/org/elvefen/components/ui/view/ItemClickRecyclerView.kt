package org.elvefen.components.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that reports taps on its rows: the row's view, its adapter position and the tap
 * point relative to the row (so callers can tell which child was hit).
 */
class ItemClickRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RecyclerView(context, attrs) {

    private var listener: ((view: View, position: Int, x: Float, y: Float) -> Unit)? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val child = findChildViewUnder(e.x, e.y) ?: return false
            val position = getChildAdapterPosition(child)
            if (position == NO_POSITION) return false
            listener?.invoke(child, position, e.x - child.left, e.y - child.top)
            return true
        }
    })

    init {
        addOnItemTouchListener(object : SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }
        })
    }

    fun setOnItemClickListener(listener: (view: View, position: Int, x: Float, y: Float) -> Unit) {
        this.listener = listener
    }

    /** For callers that need only the row and its position. */
    fun setOnItemClickListener(listener: (view: View, position: Int) -> Unit) {
        this.listener = { view, position, _, _ -> listener(view, position) }
    }
}
