package org.elvefen.components.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list that never scrolls itself, for lists laid out at full height inside a scrolling
 * parent.
 */
class NonScrollableLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}
