/*
 * Shows another user's level in a tall bottom sheet whose content is a Compose screen, fed by a
 * view model keyed by the user id taken from the fragment arguments. newInstance packs the id and
 * an optional name into the arguments, and the lazy properties read them back, so they work only
 * once arguments are set. The screen's callbacks route back into the fragment: retry reloads the
 * view model, and the premium action opens a purchase activity whose OK result can mark premium
 * active. A drag callback locks or unlocks sheet dragging.
 */
package org.elvefen.user_level

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.super_like.about.SuperLikeAboutActivity
import org.elvefen.user_level.compose.OtherUserLevelScreen
import org.elvefen.user_level.view_model.OtherUserLevelViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Sheet that shows a user's level (user passed via [ARG_USER_ID]).
 *
 * The title shows the user's name (passed in [ARG_USER_NAME]), falling back
 * to the generic level title.
 */
class OtherUserLevelBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    override val peekHeightPercentage: Float = 0.92f
    override val isFixedPeekHeight: Boolean = true

    /**
     * A missing id becomes an empty string instead of throwing, but requireArguments still throws
     * if no arguments bundle was set.
     */
    private val userId: String by lazy {
        requireArguments().getString(ARG_USER_ID).orEmpty()
    }
    private val userName: String? by lazy {
        requireArguments().getString(ARG_USER_NAME)
    }

    /**
     * The view model receives userId as its parameter, so userId's lazy read happens on first
     * access to viewModel.
     */
    private val viewModel: OtherUserLevelViewModel by viewModel { parametersOf(userId) }

    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the fragment is started.
     */
    private val premiumLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled result, or an OK result without the extra or with it false, leaves the state
        // unchanged; only true turns premium on.
        val active = result.data?.getBooleanExtra(EXTRA_PREMIUM, false) == true
        if (active) viewModel.setPremiumActive(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Disposes the composition when the view tree's lifecycle owner is destroyed, so the
            // content does not outlive the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resolved once, before composition; a null name falls back to the generic level title
        // resource.
        val title = userName ?: getString(R.string.UserLevel_title)

        (view as ComposeView).setContent {
            val state by viewModel.uiState.collectAsState()
            OtherUserLevelScreen(
                title = title,
                state = state,
                onClose = { dismissAllowingStateLoss() },
                onRetry = viewModel::load,
                onReplenish = ::openReplenish,
                onConnectPremium = ::openPremium,
                onDraggableChanged = ::setSheetDraggable
            )
        }
    }

    /**
     * Has an effect only when the dialog is a BottomSheetDialog; otherwise the call does nothing.
     */
    private fun setSheetDraggable(draggable: Boolean) {
        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = draggable
    }

    private fun openReplenish() {
        startActivity(SuperLikeAboutActivity.newIntent(requireContext()))
    }

    private fun openPremium() {
        premiumLauncher.launch(
            android.content.Intent(requireContext(), BuyPremiumActivity::class.java).apply {
                // Tells the purchase screen where it was opened from.
                putExtra("purchaseSource", "user_level")
            }
        )
    }

    companion object {
        private const val ARG_USER_ID = "arg_user_id"
        private const val ARG_USER_NAME = "arg_user_name"
        private const val EXTRA_PREMIUM = "premium"
        val TAG: String = OtherUserLevelBottomSheet::class.java.name

        /**
         * A null userName is stored in the bundle and later read back as null, which triggers the
         * title fallback.
         */
        fun newInstance(userId: String, userName: String? = null): OtherUserLevelBottomSheet {
            return OtherUserLevelBottomSheet().apply {
                arguments = bundleOf(
                    ARG_USER_ID to userId,
                    ARG_USER_NAME to userName
                )
            }
        }
    }
}
