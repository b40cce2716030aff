/*
 * Holds one immutable snapshot of a pre-auth premium purchase journal entry, keyed by localId.
 * Only localId, phoneE164 and beginIdempotencyKey are required: the other identifiers default to
 * null, phase starts at BEGINNING, retryAttempt at 0, and otpProviderId at the SMS provider's
 * stable id. updatedAtEpochMillis reads the wall clock only when the constructor gets no value.
 * Because this is a plain class rather than a data class, equality is by identity and copy is
 * written out by hand.
 */
package org.elvefen.authv2.data

/**
 * Journal record indexed by ElveFen's local purchase identifier. [toString] prints only the phase and retry attempt;
 * every field that can correlate the phone, purchase request, receipt, confirmation token, owner binding, or idempotency
 * material is redacted.
 */
class PreAuthPremiumPurchaseRecord(
    val localId: String,
    val phoneE164: String,
    val beginIdempotencyKey: String,
    val purchaseId: String? = null,
    val productId: String? = null,
    val basePlanId: String? = null,
    val confirmationDeadlineEpochSeconds: Long? = null,
    val obfuscatedExternalAccountId: String? = null,
    val purchaseToken: String? = null,
    val confirmIdempotencyKey: String? = null,
    val phase: PreAuthPremiumPhase = PreAuthPremiumPhase.BEGINNING,
    val retryAttempt: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    val otpProviderId: String = LEGACY_PREMIUM_OTP_PROVIDER_ID,
) {
    /**
     * Each parameter defaults to the current value, so updatedAtEpochMillis is carried over, not
     * refreshed; pass it to get a new timestamp. A constructor field added without a matching
     * parameter here would drop back to its default on every copy.
     */
    fun copy(
        localId: String = this.localId,
        phoneE164: String = this.phoneE164,
        beginIdempotencyKey: String = this.beginIdempotencyKey,
        purchaseId: String? = this.purchaseId,
        productId: String? = this.productId,
        basePlanId: String? = this.basePlanId,
        confirmationDeadlineEpochSeconds: Long? = this.confirmationDeadlineEpochSeconds,
        obfuscatedExternalAccountId: String? = this.obfuscatedExternalAccountId,
        purchaseToken: String? = this.purchaseToken,
        confirmIdempotencyKey: String? = this.confirmIdempotencyKey,
        phase: PreAuthPremiumPhase = this.phase,
        retryAttempt: Int = this.retryAttempt,
        nextAttemptAtEpochMillis: Long? = this.nextAttemptAtEpochMillis,
        updatedAtEpochMillis: Long = this.updatedAtEpochMillis,
        otpProviderId: String = this.otpProviderId,
    ): PreAuthPremiumPurchaseRecord = PreAuthPremiumPurchaseRecord(
        localId,
        phoneE164,
        beginIdempotencyKey,
        purchaseId,
        productId,
        basePlanId,
        confirmationDeadlineEpochSeconds,
        obfuscatedExternalAccountId,
        purchaseToken,
        confirmIdempotencyKey,
        phase,
        retryAttempt,
        nextAttemptAtEpochMillis,
        updatedAtEpochMillis,
        otpProviderId,
    )

    /**
     * Prints only phase and retryAttempt; new identifying fields must stay out of this string.
     */
    override fun toString(): String = "PreAuthPremiumPurchaseRecord(phase=$phase, retryAttempt=$retryAttempt, identifiers=<redacted>)"
}
