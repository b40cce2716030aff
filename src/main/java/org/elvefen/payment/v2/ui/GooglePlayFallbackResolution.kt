package org.elvefen.payment.v2.ui

import kotlinx.coroutines.CancellationException
import org.elvefen.payment.v2.catalog.GooglePlayFallbackCatalog
import org.elvefen.payment.v2.catalog.GooglePlayFallbackOffer
import org.elvefen.payment.v2.catalog.SubscriptionKind
import org.elvefen.payment.v2.domain.PaymentProduct

/**
 * What a TMCELL checkout that the provider refused can continue with on Google Play.
 */
internal sealed interface GooglePlayFallbackResolution {
    /** One product to continue with, chosen without asking. */
    data class Resolved(val offer: GooglePlayFallbackOffer) : GooglePlayFallbackResolution

    /** Google Play sells other plans of this kind; the payer picks one. */
    data class Choose(val offers: List<GooglePlayFallbackOffer>) : GooglePlayFallbackResolution

    /** The catalog gave nothing this time; asking again may help. */
    data object Refresh : GooglePlayFallbackResolution

    /** No Google Play product can stand in for this one. */
    data object Unavailable : GooglePlayFallbackResolution
}

/**
 * A one-time product is bought as the same product on Google Play. A subscription needs its kind:
 * the same plan is taken when Google Play sells it, else the payer chooses among the plans there.
 */
internal suspend fun PaymentProduct.resolveGooglePlayFallback(
    catalog: GooglePlayFallbackCatalog,
    kind: SubscriptionKind?,
): GooglePlayFallbackResolution {
    if (type != "subscription") {
        return GooglePlayFallbackResolution.Resolved(GooglePlayFallbackOffer(this, ownerProductId, ""))
    }
    if (kind == null) return GooglePlayFallbackResolution.Unavailable
    val offers = try {
        catalog.subscriptions(kind)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }
    if (offers.isEmpty()) return GooglePlayFallbackResolution.Refresh
    return offers.firstOrNull { it.product == this }
        ?.let { GooglePlayFallbackResolution.Resolved(it) }
        ?: GooglePlayFallbackResolution.Choose(offers)
}
