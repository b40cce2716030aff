package org.elvefen.payment.v2.catalog

import org.elvefen.payment.v2.domain.PaymentProduct

/**
 * Подписка Google Play; `terms` перечисляет фазы цены в виде «цена / период».
 */
data class GooglePlayFallbackOffer(
    val product: PaymentProduct,
    val title: String,
    val terms: String,
)
