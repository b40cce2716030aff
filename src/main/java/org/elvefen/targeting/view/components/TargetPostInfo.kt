/*
 * Frame holding a title and an icon from layout_target_post_info, sized to fit its largest child.
 */
package org.elvefen.targeting.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.max

import org.thoughtcrime.securesms.R

class TargetPostInfo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_target_post_info, this, true)
    }

    val title: TextView = findViewById(R.id.title)
    val icon: AppCompatImageView = findViewById(R.id.icon)


    /**
     * Measures every child, then takes the widest width and the tallest height separately, so
     * children of 100x40 and 60x80 give 100x80. resolveSize lets an exact spec override that size
     * and an at-most spec cap it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        var maxWidth = 0
        var maxHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            maxWidth = max(maxWidth, child.measuredWidth)
            maxHeight = max(maxHeight, child.measuredHeight)
        }

        setMeasuredDimension(
            View.resolveSize(maxWidth, widthMeasureSpec),
            View.resolveSize(maxHeight, heightMeasureSpec)
        )
    }
}
