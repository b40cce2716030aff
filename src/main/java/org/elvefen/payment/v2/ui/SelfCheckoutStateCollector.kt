/*
 * Passes each self payment state from a session flow to the view model, along with the checkout it
 * belongs to.
 */
package org.elvefen.payment.v2.ui

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.payment.v2.domain.SelfPaymentState
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel.ConfiguredCheckout

internal class SelfCheckoutStateCollector(
    private val model: PaymentCheckoutViewModel,
    private val checkout: ConfiguredCheckout,
) : FlowCollector<SelfPaymentState> {
    override suspend fun emit(value: SelfPaymentState) {
        // The cast throws if this collector was built with a Gift checkout; the observer only
        // builds it for Self ones.
        model.publish(value, checkout as ConfiguredCheckout.Self)
    }
}
