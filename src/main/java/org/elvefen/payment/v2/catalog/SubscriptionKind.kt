/*
 * Lists the subscription kinds, each with a lowercase string used in queries.
 */
package org.elvefen.payment.v2.catalog

enum class SubscriptionKind(val queryValue: String) {
    PREMIUM("premium"),
    BUSINESS("business"),
    VERIFIED("verified"),
}
