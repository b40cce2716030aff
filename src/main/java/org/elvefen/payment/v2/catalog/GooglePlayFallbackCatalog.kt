package org.elvefen.payment.v2.catalog

/**
 * Подписки Google Play, найденные и в серверном каталоге, и в каталоге Google Play.
 *
 * Повтор `ownerProductId` в любом из источников даёт пустой список.
 */
interface GooglePlayFallbackCatalog {
    /**
     * A failed or empty source also yields an empty list.
     */
    suspend fun subscriptions(kind: SubscriptionKind): List<GooglePlayFallbackOffer>
}
