/*
 * Restores the selected checkout's session, then, if that checkout is still the model's current
 * one, marks the model as observing, publishes its current state and feeds every session state
 * into the model through the matching collector.
 */
package org.elvefen.payment.v2.ui

import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel.ConfiguredCheckout

internal class ConfiguredCheckoutObserver(
    private val selected: ConfiguredCheckout,
    private val model: PaymentCheckoutViewModel,
) {
    suspend fun observe() {
        when (val checkout = selected) {
            is ConfiguredCheckout.Self -> checkout.session.restore()
            is ConfiguredCheckout.Gift -> checkout.session.restore()
        }
        // Another checkout may have been configured while restoring.
        if (model.checkout != selected) return

        model.observing = true
        model.publishCurrent(selected)
        // Suspends here while the state flow keeps emitting, so nothing after this call runs until
        // collection ends.
        when (val checkout = selected) {
            is ConfiguredCheckout.Self -> checkout.session.state.collect(SelfCheckoutStateCollector(model, checkout))
            is ConfiguredCheckout.Gift -> checkout.session.state.collect(GiftCheckoutStateCollector(model, checkout))
        }
    }
}
