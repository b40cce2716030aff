package org.elvefen.components.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list that never scrolls itself: for lists inside a scrolling parent (a bottom sheet,
 * a scroll view) and for placeholder lists that must not be scrolled.
 */
class NonScrollableLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun canScrollVertically(): Boolean = false
}
