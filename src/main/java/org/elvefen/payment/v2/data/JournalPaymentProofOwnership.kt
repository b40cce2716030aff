/*
 * Decides whether a Google Play purchase belongs to one local payment by collecting the local ids
 * of self and gift store records whose Google Play context matches it. A missing store adds no
 * matches, but an unreadable one makes the answer false. The answer is true only when exactly one
 * record across both stores matches and its id is localId.
 */
package org.elvefen.payment.v2.data

import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.gift.GiftPaymentStore
import org.elvefen.payment.v2.gift.GiftPaymentStoreReadResult

class JournalPaymentProofOwnership(
    private val selfStore: SelfPaymentStore? = null,
    private val giftStore: GiftPaymentStore? = null,
) : PaymentProofOwnership {
    override fun belongsTo(localId: String, purchase: SelfGooglePlayPurchase): Boolean {
        val selfMatches = mutableListOf<String>()
        when (val selfRead = selfStore?.read()) {
            is SelfPaymentStoreReadResult.Unreadable -> return false
            is SelfPaymentStoreReadResult.Ready -> selfRead.records
                .filter { it.googlePlayContext?.matches(purchase) == true }
                .mapTo(selfMatches) { it.localId }
            else -> Unit
        }
        val giftMatches = giftStore?.read()?.let { read ->
            when (read) {
                is GiftPaymentStoreReadResult.Unreadable -> return false
                GiftPaymentStoreReadResult.Empty -> emptyList()
                is GiftPaymentStoreReadResult.Ready -> read.records
                    .filter { it.googlePlayContext?.matches(purchase) == true }
                    .map { it.localId }
            }
        } ?: emptyList()
        val matches = selfMatches + giftMatches
        // Two matches, say one self and one gift record, give false even if one of them is
        // localId.
        return matches.size == 1 && matches.single() == localId
    }

    private fun GooglePlayContext.matches(purchase: SelfGooglePlayPurchase): Boolean =
        productId in purchase.products &&
            obfuscatedAccountId == purchase.obfuscatedAccountId &&
            obfuscatedProfileId == purchase.obfuscatedProfileId
}
