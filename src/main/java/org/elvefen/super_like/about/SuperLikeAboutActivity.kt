/*
 * Shows the super-like balance screen and routes its actions to bottom sheets, a transactions
 * screen and a help link. The balance comes from SuperLikeBalanceViewModel, and its state drives
 * both the Compose screen and an error toast. Buying takes two steps: the top-up sheet posts the
 * chosen pack under "super_like_topup_buy", which opens a PaymentBottomSheet, and that sheet's
 * result reloads the balance. The converter sheet instead returns a ready balance, which is
 * applied directly. Either path sets balanceChanged, so finish() returns the current balance to
 * the caller.
 */
package org.elvefen.super_like.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.super_like.about.compose.SuperLikeAboutScreen
import org.elvefen.super_like.converter.SuperLikeConverterBottomSheet
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.top_up.SuperLikeTopUpBottomSheet
import org.elvefen.super_like.transactions.SuperLikeTransactionsActivity
import org.elvefen.super_like.util.superLikeIconForCount
import org.elvefen.super_like.view_model.SuperLikeBalanceViewModel
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.CommunicationActions
import android.widget.Toast

class SuperLikeAboutActivity : BaseActivity() {

    private val balanceViewModel: SuperLikeBalanceViewModel by viewModel()

    // Set when the balance was modified here, so finish() hands the new balance back to the caller.
    private var balanceChanged = false

    /**
     * Fragment result listeners are registered on every creation, so results from sheets that
     * outlive a configuration change still reach the recreated activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Restoring the flag keeps a change made before recreation from being lost when the
        // activity later finishes.
        balanceChanged = savedInstanceState?.getBoolean("balance_changed") == true

        registerConverterResultListener()
        registerTopUpResultListener()
        registerPaymentResultListener()

        setContent {
            val balanceState by balanceViewModel.uiState.collectAsState()

            SuperLikeAboutScreen(
                balanceState = balanceState,
                onBackClick = ::finish,
                onReplenishClick = ::onReplenishClick,
                onTransactionsClick = ::onTransactionsClick,
                onConvertClick = ::onConvertClick,
                onHelpCenterClick = ::onHelpCenterClick,
            )
        }

        // The initial load runs after the error observer has started.
        observeBalanceErrors()
        balanceViewModel.load()
    }

    /**
     * The back button also goes through here. A result is set only if a change happened and the
     * state is Content at this moment; otherwise the caller gets the default result.
     */
    override fun finish() {
        if (balanceChanged) {
            val balance = (balanceViewModel.uiState.value as? LoadingUiState.Content)?.data
            if (balance != null) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_BALANCE, balance))
            }
        }
        super.finish()
    }

    override fun handlesOwnInsets(): Boolean = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("balance_changed", balanceChanged)
    }

    /**
     * This collection is separate from the Compose one and lasts for the activity's lifecycle
     * scope. Each emitted Error state shows one toast.
     */
    private fun observeBalanceErrors() {
        lifecycleScope.launch {
            balanceViewModel.uiState.collect { state ->
                if (state is LoadingUiState.Error) {
                    Toast.makeText(
                        this@SuperLikeAboutActivity,
                        R.string.SuperLike_failed_update_balance,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * The converter returns the new balance itself, so it is applied locally without a reload. A
     * bundle without "balance" is ignored.
     */
    private fun registerConverterResultListener() {
        supportFragmentManager.setFragmentResultListener(
            "super_like_converter_result",
            this
        ) { _, bundle ->
            val balance =
                BundleCompat.getParcelable(bundle, "balance", SuperLikeBalance::class.java)
                    ?: return@setFragmentResultListener
            balanceViewModel.applyBalance(balance)
            balanceChanged = true
        }
    }

    private fun registerTopUpResultListener() {
        supportFragmentManager.setFragmentResultListener(
            "super_like_topup_buy",
            this
        ) { _, bundle ->
            openPaymentForPack(bundle)
        }
    }

    /**
     * Only the "superLikePurchased" result counts. The bundle carries no balance, so the balance
     * is fetched again.
     */
    private fun registerPaymentResultListener() {
        supportFragmentManager.setFragmentResultListener(
            PAYMENT_RESULT_KEY,
            this
        ) { _, bundle ->
            if (bundle.getString("paymentResult") == "superLikePurchased") {
                balanceViewModel.load()
                balanceChanged = true
            }
        }
    }

    /**
     * A missing product_id aborts silently. An absent quantity or price_tmt reads as 0, and an
     * absent currency reads as empty text.
     */
    private fun openPaymentForPack(bundle: Bundle) {
        val productId = bundle.getString("product_id") ?: return
        val quantity = bundle.getInt("quantity")
        val priceTmt = bundle.getInt("price_tmt")
        val currency = bundle.getString("currency").orEmpty()
        // This fallback price text is built only when the top-up sheet sent no preformatted price.
        val formattedPrice = bundle.getString("formatted_price")
            ?: getString(R.string.SuperLike_balance_with_suffix, priceTmt, currency)

        PaymentBottomSheet.create(
            badge = superLikeIconForCount(quantity),
            title = getString(R.string.SuperLike_buy_super_like),
            desc = getString(R.string.SuperLike_select_tariff_desc),
            price = formattedPrice,
            null,
            paymentType = PaymentViewModel.PaymentType.SuperLikeBuy(productId = productId),
            badgeUrl = bundle.getString("icon_url"),
            resultRequestKey = PAYMENT_RESULT_KEY,
        ).show(supportFragmentManager, "super_like_payment")
    }

    private fun onReplenishClick() {
        // When no balance is loaded yet, the top-up sheet is given 0.
        val balance = (balanceViewModel.uiState.value as? LoadingUiState.Content)?.data
        SuperLikeTopUpBottomSheet.newInstance(
            currentBalance = balance?.spendableBalance ?: 0
        ).show(supportFragmentManager, SuperLikeTopUpBottomSheet.TAG)
    }

    private fun onTransactionsClick() {
        startActivity(SuperLikeTransactionsActivity.newIntent(this))
    }

    private fun onConvertClick() {
        // Converting needs a loaded balance; taps during loading or after an error do nothing.
        val balance = (balanceViewModel.uiState.value as? LoadingUiState.Content)?.data ?: return
        SuperLikeConverterBottomSheet.newInstance(balance)
            .show(supportFragmentManager, SuperLikeConverterBottomSheet.TAG)
    }

    private fun onHelpCenterClick() {
        CommunicationActions.openBrowserLink(
            this,
            getString(R.string.support_center_url)
        )
    }

    companion object {

        /**
         * Callers read the returned SuperLikeBalance under this key.
         */
        const val EXTRA_BALANCE = "extra_balance"
        private const val PAYMENT_RESULT_KEY = "superLikeAboutPaymentResult"

        fun newIntent(context: Context): Intent =
            Intent(context, SuperLikeAboutActivity::class.java)
    }
}
