/*
 * Hosts the Compose converter screen in a full-height bottom sheet. It bridges the view model to
 * the calling fragment. The balance comes in through the fragment arguments set by newInstance and
 * is handed to the Koin-provided view model. Screen actions go straight to the view model. One-off
 * events are collected for the view's lifetime, and each successful conversion is published as a
 * fragment result.
 */
package org.elvefen.super_like.converter

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.super_like.converter.compose.SuperLikeConverterScreen
import org.elvefen.super_like.converter.view_model.ConverterEvent
import org.elvefen.super_like.converter.view_model.SuperLikeConverterViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Converts earned Super Likes into the main balance. Opened with the balance the caller holds;
 * each successful convert hands the new balance back under [RESULT_KEY] (key [RESULT_BALANCE]).
 */
class SuperLikeConverterBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    /**
     * Sets the peek height to the whole screen height.
     */
    override val peekHeightPercentage: Float = 1f

    /**
     * The balance is read lazily from the arguments, and requireNotNull throws if it is missing.
     * The sheet therefore has to be created through newInstance.
     */
    private val balance: SuperLikeBalance by lazy {
        requireNotNull(BundleCompat.getParcelable(requireArguments(), ARG_BALANCE, SuperLikeBalance::class.java))
    }

    /**
     * The balance is passed as the view model's creation parameter, so it is used only when the
     * view model is first created.
     */
    private val viewModel: SuperLikeConverterViewModel by viewModel { parametersOf(balance) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // The composition is released when the fragment's view lifecycle is destroyed, not when
        // the dialog window detaches.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Fitting to content, skipping the collapsed state and starting expanded together mean the
        // sheet opens fully and closes in one step instead of stopping halfway.
        dialog.behavior.isFitToContents = true
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as ComposeView).setContent {
            val state by viewModel.uiState.collectAsState()
            SuperLikeConverterScreen(
                state = state,
                onEarnedDelta = { delta -> viewModel.setEarnedAmount(viewModel.uiState.value.amount + delta) },
                onMainDelta = { delta -> viewModel.setMainAmount(viewModel.uiState.value.mainGained + delta) },
                onPickEarned = viewModel::setEarnedAmount,
                onConvert = viewModel::convert,
                onClose = { dismissAllowingStateLoss() },
            )
        }
        // Events are collected after the content is set, in the view lifecycle scope, so
        // collection stops when the view is destroyed.
        observeEvents()
    }

    private fun observeEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.events.collect { event ->
                when (event) {
                    // The sheet stays open on its success step; the caller gets the new balance now.
                    is ConverterEvent.Converted -> setFragmentResult(RESULT_KEY, bundleOf(RESULT_BALANCE to event.balance))
                    // Every error shows the same generic server-error toast, and the sheet stays
                    // open.
                    ConverterEvent.Error -> Toast.makeText(requireContext(), R.string.internal_server_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        const val RESULT_KEY = "super_like_converter_result"
        const val RESULT_BALANCE = "balance"

        val TAG: String = SuperLikeConverterBottomSheet::class.java.name
        private const val ARG_BALANCE = "arg_balance"

        /**
         * The balance travels in the arguments bundle under ARG_BALANCE, where the lazy balance
         * property reads it.
         */
        fun newInstance(balance: SuperLikeBalance) = SuperLikeConverterBottomSheet().apply {
            arguments = bundleOf(ARG_BALANCE to balance)
        }
    }
}
