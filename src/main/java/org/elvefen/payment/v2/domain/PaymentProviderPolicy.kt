/*
 * Picks a provider from an optional phone number, then narrows that choice by what the product
 * supports.
 */
package org.elvefen.payment.v2.domain

interface PaymentProviderPolicy {
    fun providerFor(phoneE164: String?): PaymentProvider

    fun providerFor(
        product: PaymentProduct,
        phoneE164: String?,
    ): PaymentProvider? = providerFor(phoneE164).takeIf(product::supportsProvider)

    /**
     * Only TMCELL purchases of subscription, sticker or super_like_pack fall back to GOOGLE_PLAY.
     */
    fun alternativeAfterServiceInactive(
        product: PaymentProduct,
        provider: PaymentProvider,
    ): PaymentProvider? =
        if (
            provider == PaymentProvider.TMCELL &&
            product.type in setOf("subscription", "sticker", "super_like_pack")
        ) {
            PaymentProvider.GOOGLE_PLAY
        } else {
            null
        }
}
