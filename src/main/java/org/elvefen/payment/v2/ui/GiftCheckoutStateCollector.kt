/*
 * Passes each gift payment state from a session flow to the view model, along with the checkout it
 * belongs to.
 */
package org.elvefen.payment.v2.ui

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.payment.v2.gift.GiftPaymentState
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel.ConfiguredCheckout

internal class GiftCheckoutStateCollector(
    private val model: PaymentCheckoutViewModel,
    private val checkout: ConfiguredCheckout,
) : FlowCollector<GiftPaymentState> {
    override suspend fun emit(value: GiftPaymentState) {
        // The cast throws if this collector was built with a Self checkout; the observer only
        // builds it for Gift ones.
        model.publish(value, checkout as ConfiguredCheckout.Gift)
    }
}
