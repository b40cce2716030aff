/*
 * Chooses what to show when a Google Play fallback is requested. Gift checkouts and
 * non-subscription products go straight to the model's fallback selection. Subscriptions with a
 * known kind load offers from the fallback catalog and show them as options, and with no known
 * kind the current state is published again.
 */
package org.elvefen.payment.v2.ui

import java.util.concurrent.CancellationException
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel.ConfiguredCheckout

internal class GooglePlayFallbackRequest(
    private val configured: ConfiguredCheckout,
    private val model: PaymentCheckoutViewModel,
) {
    suspend fun request() {
        val selfConfigured = configured
        if (selfConfigured !is ConfiguredCheckout.Self || selfConfigured.draft.product.type != "subscription") {
            // A gift checkout passes a null product here.
            model.selectFallback(configured, (configured as? ConfiguredCheckout.Self)?.draft?.product)
        } else {
            val kind = model.subscriptionKind
            if (kind == null) {
                model.publishCurrent(configured)
            } else {
                val options = try {
                    model.fallbackCatalog.subscriptions(kind)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    emptyList()
                }
                // Only show the options while this checkout is still current and can be switched.
                if (model.checkout != configured || !model.canSwitch(configured)) {
                    // Publishes again only when this checkout is still current but cannot be
                    // switched.
                    if (model.checkout == configured) model.publishCurrent(configured)
                } else {
                    model.mutableUiState.value = PaymentCheckoutUiState.GooglePlayOptions(options)
                }
            }
        }
    }
}
