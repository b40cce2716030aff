/*
 * The layout is built entirely in code, with no XML: a lock icon, a title, a message and an OK
 * button stacked vertically and centred. All spacing derives from one 24 dp padding value.
 */
package org.elvefen.comments.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import org.thoughtcrime.securesms.R

/**
 * Shown instead of the comments sheet when the author turned comments off for a post.
 */
class CommentsDisabledBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val density = resources.displayMetrics.density
        // Converts dp to pixels and truncates: at density 2.0, 24 dp gives 48 px, and at 1.5 it
        // gives 36 px.
        val pad = (24 * density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            // The icon is a fixed 48 dp square, scaled by the same density.
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_fluent_lock_closed_24_filled)
            }, LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
            addView(TextView(context).apply {
                text = getString(R.string.comments_disabled_title)
                textSize = 20f
                gravity = Gravity.CENTER
                // Half the padding above the title separates it from the icon.
                setPadding(0, pad / 2, 0, 0)
            })
            addView(TextView(context).apply {
                text = getString(R.string.comments_disabled_message)
                textSize = 15f
                gravity = Gravity.CENTER
                // The message gets half the padding above and the full padding below, leaving the
                // largest gap before the button.
                setPadding(0, pad / 2, 0, pad)
            })
            // The button spans the full width and simply closes the sheet.
            addView(MaterialButton(context).apply {
                text = getString(android.R.string.ok)
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
