/*
 * Shows a Compose screen of super-like transactions, backed by a Koin-provided view model. The
 * screen reads data through the view model's transactions function, opens a detail bottom sheet
 * when a row is tapped, and finishes the activity on back.
 */
package org.elvefen.super_like.transactions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.super_like.transactions.compose.SuperLikeTransactionsScreen
import org.elvefen.super_like.transactions.view_model.SuperLikeTransactionsViewModel
import org.thoughtcrime.securesms.BaseActivity

class SuperLikeTransactionsActivity : BaseActivity() {

    /**
     * Resolved lazily by Koin on first access, which happens inside setContent.
     */
    private val viewModel: SuperLikeTransactionsViewModel by viewModel()

    companion object {
        fun newIntent(context: Context): Intent =
            Intent(context, SuperLikeTransactionsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // Each tap builds a new bottom sheet for that transaction and shows it under a fixed
            // tag.
            SuperLikeTransactionsScreen(
                transactionsFor = viewModel::transactions,
                onTransactionClick = { transaction ->
                    TransactionDetailBottomSheet.newInstance(transaction)
                        .show(supportFragmentManager, TransactionDetailBottomSheet.TAG)
                },
                onBack = ::finish
            )
        }
    }

    /**
     * Returns true to match the edge-to-edge layout enabled at the start of onCreate.
     */
    override fun handlesOwnInsets(): Boolean = true
}
