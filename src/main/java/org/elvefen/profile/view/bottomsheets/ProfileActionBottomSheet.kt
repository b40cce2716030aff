/*
 * Shows a bottom sheet of profile actions, choosing which buttons appear from three arguments read
 * in onViewCreated: whether the profile is followed, the username used as the title, and whether
 * the profile is the viewer's own. Each button click calls one BottomSheetListener method and then
 * dismisses the sheet. create() packs the arguments into a Bundle and passes the listener to the
 * constructor, and onAttach may then swap that listener for a parent fragment or the host context.
 * If the username is null or empty, no title is set and no click handlers are attached.
 */
package org.elvefen.profile.view.bottomsheets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.core.component.KoinComponent
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.LayoutProfileActionBottomSheetBinding

/**
 * The no-argument primary constructor lets the framework rebuild the sheet; such a sheet has a
 * listener only if onAttach finds one.
 */
class ProfileActionBottomSheet() : FixedRoundedCornerBottomSheetDialogFragment(), KoinComponent {

    /**
     * Given by create(); a sheet that the framework rebuilds, after rotation or a restored process,
     * gets it again in onAttach.
     */
    lateinit var listener: BottomSheetListener

    /**
     * Sets the listener before attach, so onAttach can keep it when neither the parent fragment
     * nor the host implements the interface.
     */
    constructor(listener: BottomSheetListener) : this() {
        this.listener = listener
    }

    private var _binding: LayoutProfileActionBottomSheetBinding? = null
    /**
     * Throws IllegalStateException if read before onCreateView has set _binding.
     */
    private val binding get() = checkNotNull(_binding)

    override val peekHeightPercentage: Float = 1f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LayoutProfileActionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument reads as false, so the unfollow row stays as the layout defines it.
        val isFollowed = arguments?.getBoolean(IS_FOLLOWED, false) ?: false
        // Reads the value stored under USERNAME, which becomes the title.
        val userId = arguments?.getString(USERNAME)
        val isSelf = arguments?.getBoolean(IS_SELF, false) ?: false

        // Only a non-null, non-empty username goes on to fill the title and wire any buttons.
        userId?.takeIf { it.isNotEmpty() }?.let { userId->
            with(binding) {

                title.text = userId

                // The isSelf branch below runs later and hides unfollow again, so with isFollowed
                // true and isSelf true the unfollow row ends up GONE.
                if(isFollowed) {
                    unfollowButton.visibility = View.VISIBLE
                    unfollowButtonDivider.visibility = View.VISIBLE
                    unfollowButton.setOnClickListener {
                        listener.unFollow()
                        dismiss()
                    }
                }

                // Share, send and QR are wired the same way for both the viewer's own profile and
                // another profile.
                shareButton.setOnClickListener {
                    listener.shareProfile()
                    dismiss()
                }
                sendButton.setOnClickListener {
                    listener.forwardProfile()
                    dismiss()
                }

                showQrButton.setOnClickListener {
                    listener.showQr()
                    dismiss()
                }

                // Own profile: hides gift, unfollow, block and complaint, and keeps collections as
                // the only extra action.
                when(isSelf) {
                    true -> {
                        giftPremiumButton.visibility = View.GONE
                        giftPremiumButtonDivider.visibility = View.GONE

                        unfollowButton.visibility = View.GONE
                        unfollowButtonDivider.visibility = View.GONE

                        blockUserButton.visibility = View.GONE
                        blockUserButtonDivider.visibility = View.GONE

                        complaintButton.visibility = View.GONE
                        complaintButtonDivider.visibility = View.GONE

                        collectionsButton.setOnClickListener {
                            listener.collections()
                            dismiss()
                        }
                    }
                    // Another profile: shows gift, block and complaint, and hides collections.
                    false -> {
                        giftPremiumButton.visibility = View.VISIBLE
                        giftPremiumButtonDivider.visibility = View.VISIBLE
                        giftPremiumButton.setOnClickListener {
                            listener.onOpenBuyPremium()
                            dismiss()
                        }

                        collectionsButton.visibility = View.GONE
                        collectionsButtonDivider.visibility = View.GONE

                        blockUserButton.visibility = View.VISIBLE
                        complaintButton.visibility = View.VISIBLE

                        blockUserButton.setOnClickListener {
                            listener.blockUser()
                            dismiss()
                        }
                        complaintButton.setOnClickListener {
                            listener.complaintUser()
                            dismiss()
                        }

                    }
                }
            }
        }
    }
    /**
     * A parent fragment, or else a host context, that implements BottomSheetListener replaces the
     * listener given to the constructor. Otherwise the constructor's listener stays in place.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The parent fragment is tried first with a safe cast; if it doesn't qualify, the hard
            // cast on the context throws, the exception is swallowed, and the earlier listener is
            // kept.
            listener = parentFragment as? BottomSheetListener ?: context as BottomSheetListener
        } catch (e: ClassCastException) {
        }
    }

    companion object {
        const val IS_SELF = "is_self"
        const val IS_FOLLOWED = "is_followed"
        const val USERNAME = "username"
        const val USER_ID = "user_id"

        fun create(
            isFollowed: Boolean? = null,
            username: String?,
            isSelf: Boolean = false,
            listener: BottomSheetListener
        ): BottomSheetDialogFragment {
            val sheet = ProfileActionBottomSheet(listener)
            val bundle = bundleOf()
            // A null isFollowed leaves the key out, which onViewCreated then reads as false.
            if(isFollowed != null) bundle.putBoolean(IS_FOLLOWED, isFollowed)
            // A null username is stored as is, and the sheet then shows no title and wires no
            // actions.
            bundle.putString(USERNAME, username)
            bundle.putBoolean(IS_SELF, isSelf)
            sheet.arguments = bundle
            return sheet
        }
    }

    /**
     * Each click handler in onViewCreated calls one of these methods and then dismisses the sheet.
     */
    interface BottomSheetListener {
        fun shareProfile()
        fun unFollow()
        fun showQr()
        fun collections()
        fun forwardProfile()
        fun blockUser()
        fun complaintUser()
        fun onOpenBuyPremium()
    }
}
