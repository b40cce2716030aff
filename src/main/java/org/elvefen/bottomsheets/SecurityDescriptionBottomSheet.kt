/*
 * Shows a bottom sheet with a more button, which opens a web page with the device language in its
 * query, and a close button that dismisses the sheet. The view binding is created in onCreateView
 * and read through a non-null accessor. Any binding use has to come after the view is created.
 * create gives callers a new instance typed as a plain BottomSheetDialogFragment.
 */
package org.elvefen.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.LayoutSecurityDescriptionBottomSheetBinding
import org.thoughtcrime.securesms.util.CommunicationActions

class SecurityDescriptionBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    private var _binding: LayoutSecurityDescriptionBottomSheetBinding? = null

    override val peekHeightPercentage: Float = 1f

    /**
     * Throws if read before onCreateView has set the binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LayoutSecurityDescriptionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured so the click listener can reach the fragment's context.
        val sheet = this

        binding.moreButton.setOnClickListener {
            // The query carries the default locale's language code, e.g. en for English.
            val link = "https://www.chat-app.example/security?lg=" + Locale.getDefault().language

            CommunicationActions.openBrowserLink(sheet.requireContext(), link)
        }

        binding.closeButton.setOnClickListener {
            this.dismiss()
        }
    }

    companion object {
        fun create(): BottomSheetDialogFragment = SecurityDescriptionBottomSheet()
    }

}
