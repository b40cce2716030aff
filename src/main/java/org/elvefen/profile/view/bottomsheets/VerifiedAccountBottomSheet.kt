/*
 * Shows the badge holder passed to create in the sheet's header, and shows the business offer only
 * to viewers without a badge of their own. The binding lives from onCreateView to onDestroyView,
 * and onViewCreated fills it from the arguments bundle. The listener is held only in a field, so
 * it stays null unless setListener was called on this instance.
 */
package org.elvefen.profile.view.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.elvefen.getUserAvatar
import org.elvefen.isBusiness
import org.elvefen.isVerified
import org.elvefen.openBuyBusiness
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.ProfileData
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutVerifiedAccountBottomsheetBinding

/**
 * Explains the badge of an official (verified) account. A viewer without a badge of their own is
 * offered the business plan that brings one; taking it calls the listener.
 */
class VerifiedAccountBottomSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; onViewCreated returns early when it is
     * null.
     */
    private var binding: LayoutVerifiedAccountBottomsheetBinding? = null
    private var listener: BottomSheetListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutVerifiedAccountBottomsheetBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val user: ProfileData? = arguments?.getParcelable(USER)
        val viewer: MyProfileData? = arguments?.getParcelable(VIEWER)

        if (user != null) {
            // The name falls back from profileName to username, then to an empty string; with
            // profileName null and username "anna", the title, description and placeholder avatar
            // all use "anna".
            val name = user.profileName ?: user.username ?: ""
            binding.title.text = name
            // Puts the badge for the user's membership types in the right-hand drawable slot of
            // the title.
            binding.title.setCompoundDrawablesWithIntrinsicBounds(
                null, null, with(ContextUtils) { requireContext().getUserBadge(user.membershipTypes) }, null
            )
            binding.description.text = getString(R.string.verified_account_description, name)
            // A null or empty avatar gets a placeholder built from the id and name; otherwise
            // Glide loads the URL, cropped to a circle and tied to this fragment's lifecycle.
            if (user.avatar.isNullOrEmpty()) {
                binding.avatar.setImageDrawable(requireContext().getUserAvatar(user.id, name))
            } else {
                Glide.with(this).load(user.avatar).circleCrop().into(binding.avatar)
            }
        }

        val viewerHasBadge = viewer?.membershipTypes.isVerified() || viewer?.membershipTypes.isBusiness()
        // The offer is hidden for a verified or business viewer and shown otherwise.
        binding.actionButton.visibility = if (viewerHasBadge) View.GONE else View.VISIBLE
        binding.actionButton.setOnClickListener {
            // The listener hears of the tap before the purchase screen opens and the sheet closes.
            listener?.onSent()
            requireContext().openBuyBusiness()
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun setListener(listener: BottomSheetListener) {
        this.listener = listener
    }

    interface BottomSheetListener {
        fun onSent()
    }

    companion object {
        private const val USER = "user"
        private const val VIEWER = "viewer"

        fun create(user: ProfileData, viewer: MyProfileData?): VerifiedAccountBottomSheet =
            VerifiedAccountBottomSheet().apply { arguments = bundleOf(USER to user, VIEWER to viewer) }
    }
}
