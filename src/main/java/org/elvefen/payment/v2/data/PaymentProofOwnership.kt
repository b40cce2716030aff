/*
 * Decides if a purchase is owned by one local payment record.
 */
package org.elvefen.payment.v2.data

fun interface PaymentProofOwnership {
    fun belongsTo(localId: String, purchase: SelfGooglePlayPurchase): Boolean
}
