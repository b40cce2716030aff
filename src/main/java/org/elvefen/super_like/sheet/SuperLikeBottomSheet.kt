/*
 * Hosts a Compose bottom sheet for sending super likes to a post and listing who sent them, fed by
 * flows from two Koin view models. onCreate reads the post and a start-on-supporters flag from the
 * arguments; onViewCreated then registers fragment-result listeners, sets the content, loads
 * packages when needed and starts three collectors. Buying goes in a chain: the top-up sheet posts
 * a pack under "super_like_topup_buy", this sheet opens a payment sheet, and a
 * "superLikePurchased" payment result reloads packages. The about screen can return an updated
 * balance, which is applied to the send view model.
 */
package org.elvefen.super_like.sheet

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.domain.model.Post
import org.elvefen.openProfile
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.request.models.User
import org.elvefen.super_like.about.SuperLikeAboutActivity
import org.elvefen.super_like.sheet.compose.SuperLikeSheetRoot
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.top_up.SuperLikeTopUpBottomSheet
import org.elvefen.super_like.util.superLikeIconForCount
import org.elvefen.super_like.view_model.SuperLikeDonatorsViewModel
import org.elvefen.super_like.view_model.SuperLikeSendViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeDonators

/**
 * Bottom sheet for sending super likes to a post and listing its donators.
 */
class SuperLikeBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {
    private val sendViewModel: SuperLikeSendViewModel by viewModel()
    private val donatorsViewModel: SuperLikeDonatorsViewModel by viewModel()
    /**
     * Registered at field initialisation because launchers must be registered before the fragment
     * starts. Only a RESULT_OK result that carries a SuperLikeBalance under "extra_balance"
     * changes state; a cancel or a missing extra leaves the balance as it was.
     */
    private val aboutLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val updatedBalance =
                result.data?.let { data ->
                    IntentCompat.getParcelableExtra(
                        data,
                        "extra_balance",
                        SuperLikeBalance::class.java,
                    )
                }
            if (updatedBalance != null) {
                sendViewModel.applyBalance(updatedBalance)
            }
        }
    /**
     * When true, the initial package load is skipped and the sheet root is told to open on the
     * supporters view.
     */
    private var startOnSupporters: Boolean = false

    /**
     * Set in onCreate, so reading it any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var post: Post

    override val peekHeightPercentage: Float = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // requireNotNull throws if the arguments hold no post, so the sheet must be built through
        // newInstance.
        post = requireNotNull(BundleCompat.getParcelable(args, ARG_POST, Post::class.java))
        startOnSupporters = args.getBoolean(ARG_START_ON_SUPPORTERS, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed even if the fragment itself survives.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast assumes the superclass creates a BottomSheetDialog; any other dialog type would
        // throw ClassCastException here.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.apply {
            // Together these open the sheet at full content height with no collapsed peek state to
            // pass through.
            isFitToContents = true
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and registered again with each new view.
        registerTopUpResultListener()
        registerPaymentResultListener()
        (view as ComposeView).setContent {
            val uiState by sendViewModel.uiState.collectAsState()
            val donatorsState by donatorsViewModel.uiState.collectAsState()
            val isSending by sendViewModel.sendState.collectAsState()
            val sentResult by sendViewModel.sentResult.collectAsState()
            val commentState by sendViewModel.commentState.collectAsState()

            SuperLikeSheetRoot(
                post = post,
                sendState = uiState,
                donatorsState = donatorsState.toDonators(),
                sending = isSending is SuperLikeSendViewModel.SendState.Sending,
                sentResult = sentResult,
                commentState = commentState,
                startSupporters = startOnSupporters,
                onOpenAbout = ::openAbout,
                onOpenTopUp = ::openTopUp,
                onSupportersEnter = ::ensureDonatorsLoaded,
                onUserClick = ::openUserProfile,
                onSendClick = { option, anonymous ->
                    sendViewModel.sendSuperLike(post, option, anonymous)
                },
                onSendComment = sendViewModel::sendComment,
                onClose = ::dismissAllowingStateLoss,
            )
        }

        // Skips the request when the view model already holds Content, for example after the view
        // is recreated, and skips it entirely when opening on supporters.
        if (!startOnSupporters && sendViewModel.uiState.value !is LoadingUiState.Content) {
            sendViewModel.loadPackages(post.id)
        }

        observeSendEvents()
        observeSendingLock()
        observeLoadingErrors()
    }

    /**
     * Passed as onSupportersEnter; it loads unless donators are already Content, so a Loading or
     * Error state triggers another load call.
     */
    private fun ensureDonatorsLoaded() {
        if (donatorsViewModel.uiState.value !is LoadingUiState.Content) {
            donatorsViewModel.load(post.id)
        }
    }

    private fun openAbout() {
        aboutLauncher.launch(SuperLikeAboutActivity.newIntent(requireContext()))
    }

    private fun openTopUp() {
        // Falls back to 0 when packages are not loaded or the balance is null, so the top-up sheet
        // always receives a number.
        val balance = (sendViewModel.uiState.value as? LoadingUiState.Content)?.data?.balance?.spendableBalance ?: 0
        SuperLikeTopUpBottomSheet.newInstance(balance).show(parentFragmentManager, SuperLikeTopUpBottomSheet.TAG)
    }

    /**
     * The top-up sheet is shown on the same parentFragmentManager, which is why its result reaches
     * this listener.
     */
    private fun registerTopUpResultListener() {
        parentFragmentManager.setFragmentResultListener(
            "super_like_topup_buy",
            viewLifecycleOwner,
        ) { _, bundle ->
            openPaymentForPack(bundle)
        }
    }

    private fun registerPaymentResultListener() {
        // Every other payment result value is ignored; a purchase reloads packages so the balance
        // shown in the sheet is refreshed.
        parentFragmentManager.setFragmentResultListener(PAYMENT_RESULT_KEY, viewLifecycleOwner) { _, bundle ->
            if (bundle.getString("paymentResult") == "superLikePurchased") {
                sendViewModel.loadPackages(post.id)
            }
        }
    }

    /**
     * A bundle without product_id is dropped. A missing quantity or price_tmt reads as 0 through
     * getInt, and a missing formatted_price is built from price_tmt and currency.
     */
    private fun openPaymentForPack(args: Bundle) {
        val productId = args.getString("product_id") ?: return
        val quantity = args.getInt("quantity")
        val priceTmt = args.getInt("price_tmt")
        val currency = args.getString("currency").orEmpty()
        val formattedPrice = args.getString("formatted_price") ?: getString(R.string.SuperLike_balance_with_suffix, priceTmt, currency)
        val iconUrl = args.getString("icon_url")

        PaymentBottomSheet
            .create(
                badge = superLikeIconForCount(quantity),
                title = getString(R.string.SuperLike_buy_super_like),
                desc = getString(R.string.SuperLike_select_tariff_desc),
                price = formattedPrice,
                null,
                paymentType = PaymentViewModel.PaymentType.SuperLikeBuy(productId),
                resultRequestKey = PAYMENT_RESULT_KEY,
                badgeUrl = iconUrl,
            ).show(parentFragmentManager, "super_like_payment")
    }

    /**
     * A user without a username is ignored, so tapping them does nothing.
     */
    private fun openUserProfile(user: User) {
        user.username?.let { username ->
            requireContext().openProfile(username = username)
        }
    }

    private fun observeSendEvents() {
        // Launched in the view's lifecycle scope, so collection stops when the view is destroyed
        // and restarts in the next onViewCreated.
        viewLifecycleOwner.lifecycleScope.launch {
            sendViewModel.sendEvent.collect { event ->
                when (event) {
                    is SuperLikeSendViewModel.SendEvent.Success -> onSendSuccess()
                    is SuperLikeSendViewModel.SendEvent.Error -> toastInternalError()
                    SuperLikeSendViewModel.SendEvent.CommentError -> toastInternalError()
                }
            }
        }
    }

    private fun observeSendingLock() {
        viewLifecycleOwner.lifecycleScope.launch {
            sendViewModel.sendState.collect { state ->
                val isSending = state is SuperLikeSendViewModel.SendState.Sending
                // While a send is in flight, back presses, outside taps and dragging cannot
                // dismiss the sheet; both are enabled again once the state leaves Sending.
                isCancelable = !isSending
                (dialog as? BottomSheetDialog)?.behavior?.isDraggable = !isSending
            }
        }
    }

    private fun observeLoadingErrors() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any Error while loading packages shows a toast and closes the whole sheet rather
            // than showing an error inside it.
            sendViewModel.uiState.collect { state ->
                if (state is LoadingUiState.Error) {
                    toastInternalError()
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private fun onSendSuccess() {
        // When the post accepts comments, the sheet stays open after a successful send so a
        // comment can follow; otherwise it closes.
        if (!post.commentAvailable) {
            dismissAllowingStateLoss()
        }
    }

    private fun toastInternalError() {
        Toast.makeText(requireContext(), R.string.internal_server_error, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ARG_POST = "arg_post"
        private const val ARG_START_ON_SUPPORTERS = "arg_start_on_supporters"
        private const val PAYMENT_RESULT_KEY = "superLikeSheetPaymentResult"
        val TAG: String = SuperLikeBottomSheet::class.java.name

        /**
         * The only supported way to build the sheet, since onCreate requires the post argument
         * that this method stores.
         */
        fun newInstance(
            post: Post,
            startOnSupporters: Boolean = false,
        ): SuperLikeBottomSheet =
            SuperLikeBottomSheet().apply {
                arguments =
                    Bundle().apply {
                        putParcelable(ARG_POST, post)
                        putBoolean(ARG_START_ON_SUPPORTERS, startOnSupporters)
                    }
            }
    }
}

/**
 * Unwraps the response so the sheet receives only the donators list; Loading and Error pass
 * through unchanged.
 */
private fun LoadingUiState<SuperLikeDonatorListResponse>.toDonators(): LoadingUiState<List<SuperLikeDonators>> =
    when (this) {
        LoadingUiState.Loading -> LoadingUiState.Loading
        LoadingUiState.Error -> LoadingUiState.Error
        is LoadingUiState.Content -> LoadingUiState.Content(data.donators)
    }
