/*
 * One of three states carried by each SelfGooglePlayPurchase.
 */
package org.elvefen.payment.v2.data

enum class SelfGooglePlayPurchaseState {
    PURCHASED,
    PENDING,
    UNSPECIFIED,
}
