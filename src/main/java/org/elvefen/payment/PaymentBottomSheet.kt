/*
 * Shows a purchase bottom sheet that reads its arguments and writes the payment type and product
 * id into an activity-scoped PaymentViewModel. It then sets up a fragment-scoped
 * PaymentCheckoutViewModel for a gift, a self-purchase or a product-less checkout, and inflates a
 * nested navigation graph whose start screen depends on that setup. While the view is resumed,
 * each checkout state emission gives the activity to the checkout view model, and
 * canLaunchGooglePlay gates any launch. The hasBeenDismissed flag links completeCheckout,
 * onDismiss and canLaunchGooglePlay, so completion runs at most once and nothing launches after
 * dismissal. On dismissal, one of the two view models is reset, depending on the checkout state.
 */
package org.elvefen.payment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.gift.GiftProduct
import org.elvefen.payment.v2.gift.GiftSenderVisibility
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutPriceBottomSheetBinding
import org.thoughtcrime.securesms.util.ThemeUtil

class PaymentBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView, so binding throws if read before that.
     */
    private var _binding: LayoutPriceBottomSheetBinding? = null
    /**
     * Once true, canLaunchGooglePlay returns false and completeCheckout does nothing.
     */
    private var hasBeenDismissed: Boolean = false
    private val binding get() = _binding!!
    private lateinit var navController: NavController
    /**
     * Shared with the host activity, so values written here outlive the sheet; checkoutViewModel
     * below lives only as long as this fragment.
     */
    val viewModel:PaymentViewModel by activityViewModel()
    val checkoutViewModel: PaymentCheckoutViewModel by viewModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the chosen theme is in place when onCreateDialog reads
        // theme.
        setStyle(STYLE_NORMAL,
            if (ThemeUtil.isDarkTheme(requireContext())) R.style.Theme_Link_RoundedBottomSheet else R.style.Theme_Link_RoundedBottomSheet_Light)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : BottomSheetDialog(requireContext(), theme) {
            /**
             * An IllegalStateException from super.cancel is swallowed, so it never reaches whoever
             * triggered the cancel.
             */
            override fun cancel() {
                try {
                    super.cancel()
                } catch (e: IllegalStateException) {
                    // Ignored.
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LayoutPriceBottomSheetBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.setOnShowListener { di ->
            val sheet = di as BottomSheetDialog
            val bottomSheet =
                sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                // Opens fully when shown, and skipCollapsed makes a downward drag hide the sheet
                // rather than stop at peek height.
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }

        // Bundle.getInt returns 0 for a missing or null badge, so whenever arguments exist the
        // graph gets 0 instead of null.
        val bundleBadgeId = arguments?.getInt(BADGE)
        val bundleBadgeUrl = arguments?.getString(BADGE_URL)
        val bundleTitle = arguments?.getString(PLAN_TITLE)
        val bundleDesc = arguments?.getString(PLAN_DESC)
        val bundlePrice = arguments?.getString(PLAN_PRICE)
        val bundleImg = arguments?.getString(PRODUCT_IMAGE_PATH)
        val bundleLottie = arguments?.getString(LOTTIE)
        val purchaseSource = arguments?.getString(PURCHASE_SOURCE)
        val bundleProductId = arguments?.getString(PRODUCT_ID)
        // API 33 and later use the typed getParcelable; older versions use the untyped one.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelable(TYPE, PaymentViewModel.PaymentType::class.java)
            else arguments?.getParcelable(TYPE)

        // A null or empty source keeps whatever value the shared view model already holds.
        if (!purchaseSource.isNullOrEmpty()) viewModel.purchaseSource = purchaseSource
        // A missing type becomes Buy here only; the when blocks below still see null and treat it
        // as a product-less checkout.
        viewModel.paymentType = type ?: PaymentViewModel.PaymentType.Buy
        when (type) {
            is PaymentViewModel.PaymentType.Gift -> viewModel.productId = type.productId
            is PaymentViewModel.PaymentType.Target -> viewModel.productId = type.productId
            is PaymentViewModel.PaymentType.SuperLikeBuy -> viewModel.productId = type.productId
            else -> if (!bundleProductId.isNullOrEmpty()) viewModel.productId = bundleProductId else viewModel.productId = null
        }

        // runCatching turns an exception from any PaymentProduct factory into null. For Buy, a
        // PRODUCT_ID argument of "x" gives subscription("x"); without one, the selected offer's id
        // is used, and if both are null there is no product.
        val product = runCatching {
            when (type) {
                PaymentViewModel.PaymentType.Buy -> (bundleProductId ?: viewModel.selectedOffer?.id)?.let { PaymentProduct.subscription(it) }
                is PaymentViewModel.PaymentType.Gift -> null
                is PaymentViewModel.PaymentType.StickerBuy -> PaymentProduct.sticker(type.packId.toString())
                is PaymentViewModel.PaymentType.StickerGift -> null
                is PaymentViewModel.PaymentType.SuperLikeBuy -> PaymentProduct.superLikePack(type.productId)
                is PaymentViewModel.PaymentType.Target -> type.productId?.let { PaymentProduct.campaign(it) }
                // Guest and activity unlocks have no v2 product; they take the legacy flow.
                is PaymentViewModel.PaymentType.OpenSingleGuest -> null
                is PaymentViewModel.PaymentType.UnlockActivity -> null
                null -> null
            }
        }.getOrNull()
        // Gifts are configured from the type alone; isAnonymous == true treats a null flag as a
        // visible sender.
        if (type is PaymentViewModel.PaymentType.Gift) {
            checkoutViewModel.configureGift(
                product = GiftProduct.premium(type.productId),
                receiverUserId = type.userId,
                congratulationMessage = type.text,
                senderVisibility = if (type.isAnonymous == true) GiftSenderVisibility.ANONYMOUS else GiftSenderVisibility.VISIBLE,
                giftStyleId = type.giftStyleId,
                rawSource = purchaseSource
            )
        } else if (type is PaymentViewModel.PaymentType.StickerGift) {
            checkoutViewModel.configureGift(
                product = GiftProduct.sticker(type.packId.toString()),
                receiverUserId = type.receiverUserId,
                congratulationMessage = type.text,
                senderVisibility = if (type.isAnonymous == true) GiftSenderVisibility.ANONYMOUS else GiftSenderVisibility.VISIBLE,
                giftStyleId = null,
                rawSource = purchaseSource
            )
        } else if (type == PaymentViewModel.PaymentType.Buy || type is PaymentViewModel.PaymentType.StickerBuy || type is PaymentViewModel.PaymentType.SuperLikeBuy || type is PaymentViewModel.PaymentType.Target) {
            // For the self-purchase types (Buy, StickerBuy, SuperLikeBuy, Target), a null product
            // from a missing id or a failed factory leads to the invalid state. The remaining
            // types and a null type fall to the final branch and configure with a null product.
            if (product == null) {
                checkoutViewModel.configureInvalidSelfCheckout()
            } else {
                checkoutViewModel.configure(
                    product = product,
                    rawSource = purchaseSource,
                    rawSubscriptionKind = arguments?.getString(SUBSCRIPTION_KIND)
                )
            }
        } else checkoutViewModel.configure(null, purchaseSource, arguments?.getString(SUBSCRIPTION_KIND))

        // The cast requires the layout's container to hold a NavHostFragment, which is found
        // through childFragmentManager once the view is inflated.
        val host =
            childFragmentManager.findFragmentById(binding.navHostFragmentContainer.id) as NavHostFragment

        navController = host.navController

        val inflater = navController.navInflater

        val graph = inflater.inflate(R.navigation.payment_navigation)

        // requiresPriceReview is read only after the configure calls above, so those calls must
        // stay before this line.
        graph.setStartDestination(if (checkoutViewModel.requiresPriceReview) {
            R.id.priceDetails
        } else {
            R.id.payment_verification
        })

        // The start destination receives only display values; payment type, source and product id
        // reach it through the view models.
        navController.setGraph(
            graph, bundleOf(
                BADGE to bundleBadgeId,
                BADGE_URL to bundleBadgeUrl,
                PRODUCT_IMAGE_PATH to bundleImg,
                PLAN_TITLE to bundleTitle,
                PLAN_DESC to bundleDesc,
                PLAN_PRICE to bundlePrice,
                LOTTIE to bundleLottie
            )
        )

        // Collection stops when the view drops below RESUMED and restarts on resume. Each
        // emission, whatever its value, passes the activity and a predicate that is evaluated when
        // the view model calls it.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                checkoutViewModel.uiState.collect { state ->
                    checkoutViewModel.onGooglePlayHostResumed(requireActivity()) {
                        canLaunchGooglePlay()
                    }
                }
            }
        }

        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.priceDetails -> Unit
                R.id.payment_verification -> Unit
            }
        }
    }

    companion object {
        /**
         * Argument key for the fragment-result key that setResult uses.
         */
        const val RESULT_REQUEST_KEY = "resultRequestKey"
        /**
         * Argument key for the key completeCheckout signals on; without it, completion sends
         * nothing.
         */
        const val COMPLETION_REQUEST_KEY = "completionRequestKey"
        const val DEFAULT_RESULT_REQUEST_KEY = "paymentCheckoutResult"
        const val RESULT_VALUE = "paymentResult"
        const val PURCHASE_SOURCE = "purchaseSource"
        const val PRODUCT_ID = "productId"
        const val SUBSCRIPTION_KIND = "subscriptionKind"

        /**
         * Holds the Parcelable PaymentType, read back with getParcelable.
         */
        const val TYPE = "payment_type"

        /**
         * Display values from here down are copied into the navigation graph's start arguments.
         */
        const val BADGE = "badge"
        const val BADGE_URL = "badge_url"
        const val PLAN_TITLE = "plan_title"
        const val PLAN_DESC = "plan_desc"
        const val PLAN_PRICE = "plan_price"
        const val PRODUCT_IMAGE_PATH = "product_image_path"
        const val LOTTIE = "lottie"

        /**
         * Nullable parameters are stored as null entries, which the getters above read back as
         * null, or as 0 for the badge.
         */
        fun create(
            badge: Int?,
            title: String?,
            desc: String?,
            price: String?,
            imagePath: String?,
            lottie: String? = null,
            paymentType: PaymentViewModel.PaymentType,
            purchaseSource: String? = null,
            productId: String? = null,
            badgeUrl: String? = null,
            resultRequestKey: String = DEFAULT_RESULT_REQUEST_KEY,
            completionRequestKey: String? = null,
            subscriptionKind: String? = null,
        ) = PaymentBottomSheet().apply {
            arguments = bundleOf(
                BADGE to badge,
                BADGE_URL to badgeUrl,
                PLAN_TITLE to title,
                PLAN_DESC to desc,
                PLAN_PRICE to price,
                PRODUCT_IMAGE_PATH to imagePath,
                TYPE to paymentType,
                LOTTIE to lottie,
                PURCHASE_SOURCE to purchaseSource,
                PRODUCT_ID to productId,
                SUBSCRIPTION_KIND to subscriptionKind,
                RESULT_REQUEST_KEY to resultRequestKey,
                COMPLETION_REQUEST_KEY to completionRequestKey
            )
        }
    }

    fun setResult(result: String) {
        // A missing or blank key falls back to DEFAULT_RESULT_REQUEST_KEY; for example,
        // create(resultRequestKey = "") posts under "paymentCheckoutResult".
        val resultRequestKey = arguments?.getString(RESULT_REQUEST_KEY).orEmpty()
        parentFragmentManager.setFragmentResult(
            resultRequestKey.ifBlank { DEFAULT_RESULT_REQUEST_KEY },
            bundleOf(RESULT_VALUE to result)
        )
    }

    /**
     * Returns false once dismissed, when there is no view (null lifecycle owner), or when the view
     * is below RESUMED.
     */
    fun canLaunchGooglePlay(): Boolean = !hasBeenDismissed &&
        viewLifecycleOwnerLiveData.value?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

    fun completeCheckout() {
        // Makes repeated calls no-ops and stops onDismiss from treating this path as fresh.
        if (hasBeenDismissed) return
        hasBeenDismissed = true
        // Captured before dismiss so the completion signal goes through the same manager the sheet
        // was shown in.
        val fragmentManager = parentFragmentManager
        val completionKey = arguments?.getString(COMPLETION_REQUEST_KEY)?.takeIf { it.isNotBlank() }
        dismiss()
        // Sent after dismiss with an empty bundle, and only when a non-blank completion key was
        // given.
        if (completionKey != null) fragmentManager.setFragmentResult(completionKey, Bundle.EMPTY)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Set first, so any later canLaunchGooglePlay check sees the sheet as gone.
        hasBeenDismissed = true
        super.onDismiss(dialog)
        // Terminal checkout states are cleared in the checkout view model. Legacy resets the
        // activity-scoped model, which would otherwise keep its state for the next sheet. Other
        // states are left as they are.
        when (checkoutViewModel.uiState.value) {
            PaymentCheckoutUiState.Fulfilled,
            PaymentCheckoutUiState.AlreadyOwned,
            is PaymentCheckoutUiState.Closed -> checkoutViewModel.dismissTerminal()
            PaymentCheckoutUiState.Legacy -> viewModel.resetState()
            else -> Unit
        }
    }
}
