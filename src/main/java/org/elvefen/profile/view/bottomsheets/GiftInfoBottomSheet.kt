/*
 * Displays details of one gift in a bottom sheet and handles the actions raised from its view. The
 * factory packs the gift, the membership types and an is-self flag into the arguments, and
 * onCreateView unpacks them and inflates the layout. onViewCreated hands these values to
 * GiftInfoBottomSheetVh, which gets this sheet as its callback, and then fixes the sheet height
 * from the is-self flag. The callbacks send visibility, hidden-state and premium-activation
 * changes to the profile view model, or open a profile or the premium screen.
 */
package org.elvefen.profile.view.bottomsheets

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.getHeightForBottomSheet
import org.elvefen.isPremium
import org.elvefen.openPremiumActivity
import org.elvefen.openProfile
import org.elvefen.showSnackBar
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.request.models.Gift
import org.elvefen.request.models.GiftPrivacySettings
import org.elvefen.request.models.MembershipType
import org.elvefen.request.models.UsagesStatus
import org.elvefen.request.models.VisibilityStatus
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.LayoutBottomSheetGiftInfoBinding

class GiftInfoBottomSheet :
    FixedRoundedCornerBottomSheetDialogFragment(),
    GiftInfoBottomSheetVh.GiftInfoCallBack,
    KoinComponent {

    /**
     * Both view models are fetched from Koin eagerly, when the fragment is constructed.
     */
    private val viewModel: ProfileViewModel = get()
    private val myProfileViewModel: MyProfileViewModel = get()

    private var binding: LayoutBottomSheetGiftInfoBinding? = null
    /**
     * This non-null accessor only works after onCreateView has set binding and throws before that.
     */
    private val b get() = binding!!
    private var data: Gift? = null
    private var membershipType: List<MembershipType>? = null
    private var isSelf: Boolean = false

    companion object {
        private const val DATA = "data"
        private const val MEMBERSHIP_TYPES = "membership_types"
        private const val IS_SELF = "is_self"

        fun instance(
            data: Gift?,
            membershipTypes: List<MembershipType>?,
            isSelf: Boolean,
        ) = GiftInfoBottomSheet().apply {
            val bundle = bundleOf()
            bundle.putParcelable(DATA, data)
            // A null list is stored as an empty list, so a sheet built by instance reads back an
            // empty membershipType rather than null.
            bundle.putParcelableArrayList(MEMBERSHIP_TYPES, ArrayList(membershipTypes ?: emptyList()))
            bundle.putBoolean(IS_SELF, isSelf)
            arguments = bundle
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // From API 33 the typed getParcelable overload is used. Older versions fall back to the
        // deprecated untyped one.
        data =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getParcelable(
                    DATA,
                    Gift::class.java,
                )
            } else {
                @Suppress("DEPRECATION")
                arguments?.getParcelable(
                    DATA,
                )
            }
        membershipType = arguments?.getParcelableArrayList(MEMBERSHIP_TYPES)
        // The default of false also applies when the arguments bundle is missing.
        isSelf = arguments?.getBoolean(IS_SELF, false) ?: false
        binding = LayoutBottomSheetGiftInfoBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onHideUser(
        gifId: Int?,
        visibility: Int?,
    ) {
        // The snackbar appears only when the new visibility is Shadowed. The privacy update below
        // is sent for every visibility, with the hidden flag left null.
        if (visibility == VisibilityStatus.Shadowed.ordinal) {
            b.root.showSnackBar(requireContext().getString(R.string.info_about_gift_hidden))
        }
        viewModel.updateGiftPrivacySettings(GiftPrivacySettings(gifId, visibility, null))
    }

    override fun hideGiftCheckBox(
        giftId: Int?,
        isHidden: Boolean?,
    ) {
        // Only the hidden flag is sent here; the visibility slot is null.
        viewModel.updateHiddenStatus(GiftPrivacySettings(giftId, null, isHidden))
    }

    override fun close(
        status: Int?,
        id: Int?,
    ) {
        // Premium is activated only for an active gift when the membership list does not count as
        // premium. The sheet is dismissed in both branches.
        if (status == UsagesStatus.GiftActive.ordinal && !membershipType.isPremium()) {
            viewModel.activateGiftPremium(id)
            dismiss()
        } else {
            dismiss()
        }
    }

    override fun openProfile(userId: Int?) {
        // The profile opens in self mode when its id equals the id of the loaded own profile.
        requireContext().openProfile(
            userId,
            isSelf = myProfileViewModel.myProfileData.value?.id == userId,
        )
    }

    override fun openBuyPremium() {
        requireContext().openPremiumActivity(1)
    }

    override val peekHeightPercentage: Float
        get() = 1f

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The view holder binds the unpacked arguments onto the root view and calls back into this
        // sheet for user actions.
        GiftInfoBottomSheetVh(
            b.root,
            this@GiftInfoBottomSheet,
        ).onViewCreated(
            view,
            membershipType,
            data,
            isSelf,
        )
        val layoutParams = b.root.layoutParams
        // The root gets a fixed height from getHeightForBottomSheet: a fraction of 0.5 when isSelf
        // is true and 0.45 otherwise.
        if (isSelf) {
            layoutParams.height = requireActivity().getHeightForBottomSheet(0.5f)
        } else {
            layoutParams.height = requireActivity().getHeightForBottomSheet(0.45f)
        }
        // The params are assigned back so the view applies the new height.
        b.root.layoutParams = layoutParams
    }
}
