/*
 * Bottom sheet that shows a fixed warning layout and offers only a close button to dismiss it.
 */
package org.elvefen.super_like

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

class SuperLikeWarningRegionBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    /**
     * Gives the parent dialog class a peek height fraction of 1f.
     */
    override val peekHeightPercentage: Float = 1f

    companion object {
        fun newInstance(): SuperLikeWarningRegionBottomSheet {
            return SuperLikeWarningRegionBottomSheet()
        }

        /**
         * The fully qualified class name, distinct for each class, so it can serve as a fragment
         * tag.
         */
        val TAG: String = SuperLikeWarningRegionBottomSheet::class.java.name

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.layout_super_like_warning_region, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.close_button)
            .setOnClickListener {
                // Dismisses even when the host's state has already been saved, where a plain
                // dismiss would throw.
                dismissAllowingStateLoss()
            }
    }
}
