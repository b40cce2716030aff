package org.elvefen.base.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that reports taps on its items to [onItemClickListener], with the tapped item's
 * view and adapter position, so adapters need no click listener per item view.
 */
open class RecyclerListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    fun interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    var onItemClickListener: OnItemClickListener? = null

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val listener = onItemClickListener ?: return false
            val child = findChildViewUnder(e.x, e.y) ?: return false
            val position = getChildAdapterPosition(child)
            if (position == NO_POSITION) return false
            listener.onItemClick(child, position)
            return true
        }
    })

    init {
        addOnItemTouchListener(object : SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Only watches the gesture; the event still reaches the item's own views.
                tapDetector.onTouchEvent(e)
                return false
            }
        })
    }
}
