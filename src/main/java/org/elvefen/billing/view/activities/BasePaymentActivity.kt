/*
 * Gives payment screens a PaymentViewModel that is resolved on first access. The lazy is
 * unsynchronized, so that first read must come from a single thread.
 */
package org.elvefen.billing.view.activities

import kotlin.LazyThreadSafetyMode
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.thoughtcrime.securesms.BaseActivity
import org.koin.core.component.KoinComponent

open class BasePaymentActivity : BaseActivity(), KoinComponent {

    private val paymentViewModelLazy =
        lazy(LazyThreadSafetyMode.NONE, PaymentViewModelProvider(this))

    val paymentViewModel: PaymentViewModel by paymentViewModelLazy

}
