/*
 * Screen for buying or gifting premium. It reads the product type, target user, prefs flag and
 * purchase source from the intent, passes type and user to BuyPremiumViewModel, and hosts a
 * two-step graph that goes from a detail fragment to a payment fragment. Both steps share one
 * bottom button, and a destination listener swaps its text and click action; on the last step it
 * opens PaymentBottomSheet. When the sheet reports a result under the completion key, the activity
 * closes. Content is drawn edge to edge, and inset handling keeps the button above the system
 * bars.
 */
package org.elvefen.billing.view.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.fragment.NavHostFragment
import org.koin.core.component.get
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.billing.viewmodel.BuyPremiumViewModel
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityBuyPremiumBinding
import org.thoughtcrime.securesms.util.navigation.safeNavigate

class BuyPremiumActivity : BasePaymentActivity() {

    companion object {
        /**
         * The extra keys must match those read in onCreate. The userId and prefs defaults are the
         * same ones onCreate falls back to.
         */
        fun newIntent(context: Context, type: Int, userId: Int = 0, prefs: Boolean = false, purchaseType: String? = null) =
            Intent(context, BuyPremiumActivity::class.java).apply {
                putExtra("type", type)
                putExtra("user_id", userId)
                putExtra("prefs", prefs)
                putExtra(PURCHASE_SOURCE, purchaseType)
            }

        /**
         * Passed to the sheet as completionRequestKey and listened for in onCreate, so both sides
         * must use this constant.
         */
        private const val PAYMENT_COMPLETION_KEY = "premiumPaymentCompleted"

        /**
         * The first constant is the extra key. The rest are values callers pass as purchaseType to
         * say where the purchase started, and they are forwarded unchanged to the sheet.
         */
        const val PURCHASE_SOURCE = "purchaseSource"
        const val GUESTS = "guests"
        const val STORY_AUDIENCE = "stories_audience"
        const val STORY_VIEWERS = "stories_viewers"
        const val POST_LIMIT = "post_limit_exceeded"
        const val USER_LEVEL = "user_level"
        const val CONVERSATION_LIST = "dialog_list"
        const val PROFILE = "profile"
        const val SETTINGS = "settings"
        const val OTHER = "other"
    }

    val viewModel: BuyPremiumViewModel = get()

    private lateinit var binding: ActivityBuyPremiumBinding

    /**
     * Fallback values, overwritten in onCreate from the intent.
     */
    private var productType: Int = 1

    private var userId: Int = 0

    private var prefs: Boolean = false

    /**
     * Subscription kind used for fetchSubscriptions, the payment fragment argument and the sheet.
     * Nothing here changes it.
     */
    private var type = "premium"

    private var purchaseSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any result under this key finishes the activity. The listener is tied to this activity's
        // lifecycle.
        supportFragmentManager.setFragmentResultListener(
            PAYMENT_COMPLETION_KEY,
            this
        ) { _, _ ->
            finish()
        }

        binding = ActivityBuyPremiumBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }
        // Content now draws behind the bars. That is why the bars are made transparent and the
        // inset listener below adds a bottom margin.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // These contrast flags exist only from API 29. Without them, the system may draw a scrim
        // over the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        WindowInsetsControllerCompat(window, binding.root).apply {
            // Dark bar icons are requested only outside night mode, so the icons stay readable on
            // transparent bars.
            val isDarkMode =
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            isAppearanceLightStatusBars = !isDarkMode
            isAppearanceLightNavigationBars = !isDarkMode
        }

        // Only the button follows the insets. For example, a 48px bar inset plus a newDp result of
        // 32 gives an 80px margin. Returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            v.setPadding(0, 0, 0, 0)
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams =
                binding.buyButton.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin =
                systemBars.bottom + AndroidUtilities.newDp(this, 16f)
            binding.buyButton.layoutParams = layoutParams
            WindowInsetsCompat.CONSUMED
        }

        productType = intent.getIntExtra("type", 1)
        userId = intent.getIntExtra("user_id", 0)
        prefs = intent.getBooleanExtra("prefs", false)
        purchaseSource = intent.getStringExtra(PURCHASE_SOURCE)
        // Must run before the label check below, which reads the view model's productType rather
        // than the local field.
        viewModel.setProductType(productType, userId)

        // Adding the destination listener fires it at once for the start screen. The label set
        // next therefore replaces the continue text on that first step.
        setupNavigation()

        if (viewModel.productType == 1) binding.buyButton.setText(R.string.buy_premium)
        else binding.buyButton.setText(R.string.gift_premium)


        // prefs hides the shared button entirely. The same flag reaches the start fragment as a
        // navigation argument.
        if (prefs) {
            binding.buyButton.visibility = View.GONE
        } else {
            binding.buyButton.visibility = View.VISIBLE
        }

        // Loads the data that the payment step reads from subscriptions and selectedOffer when it
        // builds the sheet.
        paymentViewModel.fetchSubscriptions(type)
    }

    private fun setupNavigation() {
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.premium_navigation)

        // Set in code before setGraph, so this start destination replaces the one declared in the
        // graph resource.
        graph.setStartDestination(R.id.premium_detail_fragment)

        val bundle = bundleOf("prefs" to prefs)
        navController.setGraph(graph, bundle)

        // Each change reassigns the click listener, so the button acts for whichever step is
        // showing. Any other destination keeps the last text and action.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.premium_detail_fragment -> {
                    binding.buyButton.text = getString(R.string.continue_button)
                    binding.buyButton.setOnClickListener {
                        navController.safeNavigate(
                            R.id.action_premium_detail_fragment_to_payment_fragment,
                            bundleOf("type" to type)
                        )
                    }
                }

                R.id.payment_fragment -> {
                    binding.buyButton.text =
                        getString(R.string.link_business_connect_business)
                    binding.buyButton.setOnClickListener {
                        // Values are read at click time. Title, description, price and productId
                        // are null if subscriptions have not loaded or no offer is selected.
                        PaymentBottomSheet.create(
                            badge = R.drawable.ic_gold_67,
                            title = paymentViewModel.subscriptions.value?.title,
                            desc = paymentViewModel.subscriptions.value?.description,
                            price = (paymentViewModel.selectedOffer)?.totalPrice?.priceText,
                            imagePath = "",
                            paymentType = PaymentViewModel.PaymentType.Buy,
                            purchaseSource = purchaseSource,
                            productId = paymentViewModel.selectedOffer?.id,
                            completionRequestKey = PAYMENT_COMPLETION_KEY,
                            subscriptionKind = type
                        )
                            .show(supportFragmentManager, "BOTTOM")
                    }
                }
            }
        }
    }
}
