package org.elvefen.user_level

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.super_like.about.SuperLikeAboutActivity
import org.elvefen.user_level.compose.UserLevelScreen
import org.elvefen.user_level.view_model.UserLevelViewModel
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/** Sheet with my level, XP and how to earn it (UserLevelScreen), opened from my profile. */
class UserLevelBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    override val peekHeightPercentage: Float = 0.92f
    override val isFixedPeekHeight: Boolean = true

    private val viewModel: UserLevelViewModel by viewModel()

    private val premiumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data?.getBooleanExtra(EXTRA_PREMIUM, false) == true) {
            viewModel.setPremiumActive(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val state by viewModel.uiState.collectAsState()
                UserLevelScreen(
                    state = state,
                    onClose = { dismissAllowingStateLoss() },
                    onRetry = viewModel::load,
                    onReplenish = { startActivity(SuperLikeAboutActivity.newIntent(requireContext())) },
                    onConnectPremium = {
                        premiumLauncher.launch(
                            Intent(requireContext(), BuyPremiumActivity::class.java).putExtra("purchaseSource", "user_level")
                        )
                    },
                    onDraggableChanged = { (dialog as? BottomSheetDialog)?.behavior?.isDraggable = it },
                )
            }
        }

    companion object {
        private const val EXTRA_PREMIUM = "premium"
        val TAG: String = UserLevelBottomSheet::class.java.name
    }
}
