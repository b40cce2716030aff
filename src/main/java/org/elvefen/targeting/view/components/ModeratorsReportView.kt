/*
 * Horizontal row inflated from layout_moderators_report_view that exposes three image buttons. It
 * swaps the icons of two of them between filled and regular forms to show an added or not-added
 * state. Callers attach their own handling to the public buttons.
 */
package org.elvefen.targeting.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import org.thoughtcrime.securesms.R

class ModeratorsReportView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Must stay above the property declarations. Kotlin runs init blocks and property initializers
     * in source order, so the findViewById calls below only find children once this inflation has
     * attached them to this view.
     */
    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.layout_moderators_report_view, this, true)
    }

    val upBtn: AppCompatImageView = findViewById(R.id.up_btn)
    val upGridBtn: AppCompatImageView = findViewById(R.id.up_to_grid)
    val deleteReport: AppCompatImageView = findViewById(R.id.delete_report_btn)

    /**
     * True shows the filled reels icon and false the regular one; changeGrid does the same for
     * upGridBtn with the grid icons.
     */
    fun changeReels(isAdded: Boolean) {
        if (isAdded) {
            upBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fluent_reels_34_filled
                )
            )
        } else {
            upBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fluent_reels_34_regular
                )
            )
        }
    }

    fun changeGrid(isAdded: Boolean) {
        if (isAdded) {
            upGridBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fluent_grid_28_filled
                )
            )
        } else {
            upGridBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fluent_grid_28_regular
                )
            )
        }
    }

}
