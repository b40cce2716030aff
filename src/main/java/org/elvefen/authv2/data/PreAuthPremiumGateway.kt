/*
 * Declares the server side of a premium purchase: begin by phone number, confirm with a store
 * token, and look up status by purchase id; begin and confirm carry idempotency keys.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.PremiumBeginOutcome
import org.elvefen.authv2.domain.PremiumPurchaseOutcome

interface PreAuthPremiumGateway {
    suspend fun begin(phoneE164: String, idempotencyKey: String): PremiumGatewayResult<PremiumBeginOutcome>
    suspend fun confirm(
        purchaseId: String,
        purchaseToken: String,
        idempotencyKey: String,
    ): PremiumGatewayResult<PremiumPurchaseOutcome>
    suspend fun status(purchaseId: String): PremiumGatewayResult<PremiumPurchaseOutcome>
}
