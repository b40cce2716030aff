/*
 * Runs the business-subscription purchase flow. It reads a "prefs" flag from the launching intent,
 * asks the inherited paymentViewModel for "business" offers, and requests business subscriptions
 * once profile data shows a business membership. The window draws edge-to-edge behind transparent
 * system bars, and the shared buy button is lifted above the navigation bar. A navigation graph
 * that starts at the detail screen gets the flag, and a destination listener rewires the one buy
 * button for each screen: it goes from detail to price, then opens a payment bottom sheet. The
 * sheet's completion result finishes the activity.
 */
package org.elvefen.business.views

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
import org.elvefen.billing.view.activities.BasePaymentActivity
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.isBusiness
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.subscription.viewmodel.SubscriptionViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityBusinessBinding
import org.thoughtcrime.securesms.util.navigation.SafeNavigation

class BusinessActivity : BasePaymentActivity() {
    /**
     * Stays null until onCreate reads the intent extra, which happens before setupNavigation
     * passes it into the graph and the destination listener reads it.
     */
    private var prefs: Boolean? = null
    private lateinit var binding: ActivityBusinessBinding
    /**
     * Resolved through Koin when the activity is constructed; BusinessPriceFragment reaches this
     * instance by casting its host activity.
     */
    val subscriptionViewModel: SubscriptionViewModel = get()
    val myProfileViewModel: MyProfileViewModel = get()
    val businessViewModel: BusinessViewModel = get()
    /**
     * Subscription kind sent to fetchSubscriptions and to the price screen as its "type" argument.
     */
    var type: String = "business"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any result on PAYMENT_COMPLETION_KEY, such as the one the payment sheet posts, closes
        // the activity; the result bundle is ignored.
        supportFragmentManager.setFragmentResultListener(PAYMENT_COMPLETION_KEY, this) { _, _ ->
            finish()
        }

        binding = ActivityBusinessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the extra is missing it defaults to false, which shows the Next button on the detail
        // screen.
        prefs = intent.getBooleanExtra("prefs", false)

        paymentViewModel.fetchSubscriptions(type)
        fetchBusinessExpireTime()

        // Lets content draw under the status and navigation bars; the transparent colors and the
        // insets listener below rely on this.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // The contrast-enforcement setters exist only from API 29; older devices get just the
        // transparent colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        WindowInsetsControllerCompat(window, binding.root).apply {
            // Outside night mode the bars get dark icons for a light background; when the night
            // bits equal UI_MODE_NIGHT_YES they get light icons.
            val isLightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
            isAppearanceLightStatusBars = isLightMode
            isAppearanceLightNavigationBars = isLightMode
        }

        // Only the buy button reacts to insets: the content padding is zeroed, and the button's
        // bottom margin becomes the system-bar bottom inset plus 16dp as converted by
        // AndroidUtilities.newDp; returning CONSUMED keeps child views from receiving the insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, windowInsets ->
            view.setPadding(0, 0, 0, 0)

            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            val layoutParams = binding.buyButton.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = insets.bottom + AndroidUtilities.newDp(this, 16f)
            binding.buyButton.layoutParams = layoutParams

            WindowInsetsCompat.CONSUMED
        }

        supportActionBar?.hide()

        setupNavigation()
    }

    private fun fetchBusinessExpireTime() {
        // Every profile emission that reports a business membership triggers a new
        // getSubscriptionsByType call, so repeated emissions fetch again.
        myProfileViewModel.myProfileData.observe(this) {
            if (it.membershipTypes.isBusiness()) {
                businessViewModel.getSubscriptionsByType("BUSINESS")
            }
        }
    }

    private fun setupNavigation() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(R.navigation.business_navigation)

        // The start destination is set in code, whatever the navigation XML declares.
        graph.setStartDestination(R.id.business_detail_fragment)
        // The flag read in onCreate reaches the start destination as its "prefs" argument.
        navController.setGraph(graph, bundleOf(
            "prefs" to prefs
        ))

        // Runs on every destination change, back navigation included, so the button text and click
        // handler are set again each time a screen is entered.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.business_detail_fragment) {
                if (prefs == true) {
                    binding.buyButton.visibility = View.GONE
                } else {
                    binding.buyButton.text = getString(R.string.next)
                    binding.buyButton.setOnClickListener {
                        // The detail screen forwards the activity's type as the "type" argument of
                        // the price screen.
                        SafeNavigation.safeNavigate(navController, R.id.action_business_detail_fragment_to_PaymentPriceFragment, bundleOf("type" to type))
                    }
                }
            } else if (destination.id == R.id.paymentPriceFragment) {
                binding.buyButton.text = getString(R.string.link_business_connect_business)
                binding.buyButton.setOnClickListener {
                    // The sheet shows whatever paymentViewModel holds at tap time; title,
                    // description, price and productId are null if offers have not loaded or no
                    // offer is selected. completionRequestKey links the sheet's result to the
                    // listener registered in onCreate.
                    PaymentBottomSheet.create(
                        R.drawable.ic_business_badge_28,
                        paymentViewModel.subscriptions.value?.title,
                        paymentViewModel.subscriptions.value?.description,
                        paymentViewModel.selectedOffer?.totalPrice?.priceText,
                        "",
                        paymentType = PaymentViewModel.PaymentType.Buy,
                        productId = paymentViewModel.selectedOffer?.id,
                        completionRequestKey = PAYMENT_COMPLETION_KEY,
                        subscriptionKind = "business"
                    ).show(supportFragmentManager, "BOTTOM")
                }
            }
        }
    }

    companion object {
        /**
         * One constant serves both the result listener and the bottom sheet, so the two keys
         * always match.
         */
        private const val PAYMENT_COMPLETION_KEY = "businessPaymentCompleted"

        /**
         * Builds an intent with no "prefs" extra, so the activity treats the flag as false.
         */
        fun newIntent(context: Context) = Intent(context, BusinessActivity::class.java)
    }
}
