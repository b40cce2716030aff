package org.elvefen.utils.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** Puts the same offset, a dimension resource, on every side of each item of a grid. */
class ItemOffsetDecoration(private val offset: Int) : RecyclerView.ItemDecoration() {

    constructor(context: Context, @DimenRes offsetRes: Int) : this(context.resources.getDimensionPixelSize(offsetRes))

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(offset, offset, offset, offset)
    }
}
