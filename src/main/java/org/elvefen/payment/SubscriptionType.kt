/*
 * Pairs each subscription kind with its lowercase typeName string.
 */
package org.elvefen.payment

enum class SubscriptionType(val typeName: String) {
    BUSINESS("business"),
    PREMIUM("premium")
}
