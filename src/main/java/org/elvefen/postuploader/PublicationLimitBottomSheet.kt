package org.elvefen.postuploader

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import org.thoughtcrime.securesms.R

/**
 * Shown to a business account that hit the server's post limit: there is no higher plan to
 * offer, so it only tells the limit and closes.
 */
class PublicationLimitBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_LIMIT = "limit"

        fun newInstance(limit: String): PublicationLimitBottomSheet =
            PublicationLimitBottomSheet().apply { arguments = bundleOf(ARG_LIMIT to limit) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val pad = (24 * resources.displayMetrics.density).toInt()
        val limit = requireArguments().getString(ARG_LIMIT, "0")
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                text = getString(R.string.publication_limit_title)
                textSize = 20f
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = getString(R.string.publication_limit_message, limit)
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, pad / 2, 0, pad)
            })
            addView(MaterialButton(context).apply {
                text = getString(android.R.string.ok)
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
