/*
 * Shows the super-like tariff packages in a bottom sheet whose Compose UI renders the view model's
 * uiState together with the balance passed in the arguments. Package selection and buy clicks go
 * straight to the view model. The view model answers a buy with an OpenPayment event, which the
 * sheet turns into a fragment result under RESULT_KEY before dismissing itself. Create it through
 * newInstance, because the balance is read with requireArguments.
 */
package org.elvefen.super_like.top_up

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.top_up.compose.SuperLikeTopUpScreen
import org.elvefen.super_like.view_model.SuperLikeTariffsViewModel
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Список тарифов суперлайков. UI полностью на Compose, данные — из
 * [SuperLikeTariffsViewModel].
 *
 * Покупка эмитит [RESULT_KEY] результат с выбранным пакетом.
 */
class SuperLikeTopUpBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    override val peekHeightPercentage: Float = 0.8f
    override val isFixedPeekHeight: Boolean = true

    private val viewModel: SuperLikeTariffsViewModel by viewModel()
    /**
     * Read lazily on first composition. requireArguments throws if the sheet was built without
     * newInstance, and a missing key gives 0.
     */
    private val currentBalance: Int by lazy { requireArguments().getInt(ARG_CURRENT_BALANCE, 0) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so a view destroyed and
            // recreated while the fragment lives gets a fresh composition.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast assumes the parent class returns a BottomSheetDialog and throws
        // ClassCastException otherwise.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Шторку сразу открываем на полную высоту (skipCollapsed),
        // высоту определяет контент.
        dialog.behavior.isFitToContents = true
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as ComposeView).setContent {
            // Each new uiState value triggers recomposition of the screen.
            val state by viewModel.uiState.collectAsState()
            SuperLikeTopUpScreen(
                state = state,
                balance = currentBalance,
                onPackSelected = viewModel::selectTariff,
                onBuyClick = viewModel::onBuyClicked,
                onClose = { dismissAllowingStateLoss() },
                onDraggableChanged = ::setSheetDraggable
            )
        }
        // The view model outlives the view, so a recreated view that already has Content skips the
        // request. Any other state, for example a still-loading or failed one, loads again.
        if (viewModel.uiState.value !is LoadingUiState.Content) {
            viewModel.load()
        }
        observeEvents()
    }

    /**
     * Включает/выключает перетаскивание шторки. Вызывается из Compose.
     */
    private fun setSheetDraggable(draggable: Boolean) {
        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = draggable
    }

    private fun observeEvents() {
        // Collection is bound to the view lifecycle and stops when the view is destroyed. Each
        // onViewCreated starts a new collector.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.events.collect { event ->
                when (event) {
                    is SuperLikeTariffsViewModel.Event.OpenPayment -> publishPaymentRequest(event.pack)
                }
            }
        }
    }

    /**
     * Передаёт хосту выбранный пакет через результат [RESULT_KEY]
     * и закрывает шторку.
     */
    private fun publishPaymentRequest(pack: SuperLikePackages) {
        // The host must read these values with the same ARG_ constants; the quantity is stored
        // under ARG_QUANTITY and the slug under ARG_PRODUCT_ID.
        val result = bundleOf(
            ARG_PRODUCT_ID to pack.slug,
            ARG_QUANTITY to pack.quantity,
            ARG_PRICE_TMT to pack.priceTmt,
            ARG_CURRENCY to pack.currency,
            ARG_FORMATTED_PRICE to pack.formattedStorePrice,
            ARG_ICON_URL to pack.iconUrl
        )
        // The result is set before dismissing, so the host's listener for RESULT_KEY receives it.
        // The state-loss variant avoids an exception when the event arrives after the state is
        // saved.
        setFragmentResult(RESULT_KEY, result)
        dismissAllowingStateLoss()
    }

    companion object {
        const val RESULT_KEY = "super_like_topup_buy"

        const val ARG_PRODUCT_ID = "product_id"
        const val ARG_QUANTITY = "quantity"
        const val ARG_PRICE_TMT = "price_tmt"
        const val ARG_CURRENCY = "currency"
        const val ARG_FORMATTED_PRICE = "formatted_price"
        const val ARG_ICON_URL = "icon_url"

        val TAG: String = SuperLikeTopUpBottomSheet::class.java.name
        private const val ARG_CURRENT_BALANCE = "arg_current_balance"

        /**
         * This is the only place ARG_CURRENT_BALANCE is written, which makes the factory the
         * required way to build the sheet.
         */
        fun newInstance(currentBalance: Int) = SuperLikeTopUpBottomSheet().apply {
            arguments = bundleOf(ARG_CURRENT_BALANCE to currentBalance)
        }
    }
}
