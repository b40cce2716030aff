/*
 * Converts payments protobuf responses into domain outcomes and returns InvalidResponse for
 * malformed replies instead of throwing. mapBegin sends the ready and existing statuses to a
 * shared check that builds a Google Play purchase context. mapResult translates the confirmation
 * status and the expiry. Identifiers pass through two sanitizers: opaqueValue accepts any
 * printable text without spaces, while machineValue allows only ASCII letters, digits and . _ -.
 */
package org.elvefen.authv2.data

import clientapi.payments.v1.BeginPremiumPurchaseResponse
import clientapi.payments.v1.PremiumPurchaseBeginStatus
import clientapi.payments.v1.PremiumPurchaseConfirmationStatus
import clientapi.payments.v1.PremiumPurchaseResult
import clientapi.payments.v1.Provider

import org.elvefen.authv2.domain.GooglePlayPurchaseContext
import org.elvefen.authv2.domain.PremiumBeginMode
import org.elvefen.authv2.domain.PremiumBeginOutcome
import org.elvefen.authv2.domain.PremiumPurchaseOutcome
import org.elvefen.authv2.domain.PremiumPurchaseStatus

internal object PreAuthPremiumProtoMapper {
    /**
     * READY and EXISTING both need a store purchase and differ only in mode; ALREADY_ACTIVE skips
     * the store entirely.
     */
    fun mapBegin(response: BeginPremiumPurchaseResponse): PremiumBeginOutcome =
        when (response.status) {
            PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_READY ->
                mapStoreRequired(
                    mode = PremiumBeginMode.NEW,
                    response = response,
                )

            PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_EXISTING ->
                mapStoreRequired(
                    mode = PremiumBeginMode.RESUME,
                    response = response,
                )

            PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_ALREADY_ACTIVE ->
                PremiumBeginOutcome.AlreadyActive

            // UNSPECIFIED is rejected rather than mapped to a guessed outcome.
            PremiumPurchaseBeginStatus.PREMIUM_PURCHASE_BEGIN_STATUS_UNSPECIFIED ->
                PremiumBeginOutcome.InvalidResponse
        }

    /**
     * Checks run in this order: status, purchase id, expiry. The first failure returns
     * InvalidResponse, so every Known result has a sanitized id and a non-negative expiry.
     */
    fun mapResult(response: PremiumPurchaseResult): PremiumPurchaseOutcome {
        val status =
            when (response.status) {
                PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_ACTIVE ->
                    PremiumPurchaseStatus.ACTIVE

                PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_PENDING ->
                    PremiumPurchaseStatus.PENDING

                PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_PROCESSING ->
                    PremiumPurchaseStatus.PROCESSING

                PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_INACTIVE ->
                    PremiumPurchaseStatus.INACTIVE

                // This return exits the whole function and skips the later checks.
                PremiumPurchaseConfirmationStatus.PREMIUM_PURCHASE_CONFIRMATION_STATUS_UNSPECIFIED ->
                    return PremiumPurchaseOutcome.InvalidResponse
            }

        val purchaseId =
            opaqueValue(
                value = response.purchase_id,
                maxLength = MAX_PURCHASE_ID_LENGTH,
            ) ?: return PremiumPurchaseOutcome.InvalidResponse

        // Negative expiry is rejected; zero passes here and becomes null below.
        if (response.effective_expires_at_unix < 0) {
            return PremiumPurchaseOutcome.InvalidResponse
        }

        // The lifecycle state is diagnostic only, so a malformed value becomes null instead of
        // failing the whole result.
        return PremiumPurchaseOutcome.Known(
            status = status,
            purchaseId = purchaseId,
            effectiveExpiresAtEpochSeconds =
                response.effective_expires_at_unix.takeIf { unix ->
                    unix > 0L
                },
            autoRenewing = response.auto_renewing,
            acknowledgementPending = response.acknowledgement_pending,
            diagnosticLifecycleState =
                machineValue(
                    value = response.lifecycle_state,
                    maxLength = MAX_LIFECYCLE_LENGTH,
                ),
        )
    }

    /**
     * Shared validation for begin replies that need a store purchase; any failed check yields
     * InvalidResponse. For example, purchase_id " abc " is trimmed to "abc". With valid machine
     * ids and a positive deadline, the values are packed into a StoreRequired context.
     */
    private fun mapStoreRequired(
        mode: PremiumBeginMode,
        response: BeginPremiumPurchaseResponse,
    ): PremiumBeginOutcome {
        // Any provider other than Google Play makes the reply invalid here.
        if (response.provider != Provider.PROVIDER_GOOGLE_PLAY) {
            return PremiumBeginOutcome.InvalidResponse
        }

        if (response.app_account_token.isNotBlank()) {
            return PremiumBeginOutcome.InvalidResponse
        }

        val purchaseId =
            opaqueValue(
                value = response.purchase_id,
                maxLength = MAX_PURCHASE_ID_LENGTH,
            ) ?: return PremiumBeginOutcome.InvalidResponse

        val productId =
            machineValue(
                value = response.product_id,
                maxLength = MAX_PRODUCT_ID_LENGTH,
            ) ?: return PremiumBeginOutcome.InvalidResponse

        val basePlanId =
            machineValue(
                value = response.base_plan_id,
                maxLength = MAX_BASE_PLAN_ID_LENGTH,
            ) ?: return PremiumBeginOutcome.InvalidResponse

        val accountId =
            machineValue(
                value = response.obfuscated_external_account_id,
                maxLength = MAX_GOOGLE_OBFUSCATED_ACCOUNT_ID_LENGTH,
            ) ?: return PremiumBeginOutcome.InvalidResponse

        // The deadline must be strictly positive; zero or negative is rejected.
        if (response.confirmation_deadline_unix <= 0L) {
            return PremiumBeginOutcome.InvalidResponse
        }

        return PremiumBeginOutcome.StoreRequired(
            mode = mode,
            context =
                GooglePlayPurchaseContext(
                    purchaseId = purchaseId,
                    productId = productId,
                    basePlanId = basePlanId,
                    confirmationDeadlineEpochSeconds = response.confirmation_deadline_unix,
                    obfuscatedExternalAccountId = accountId,
                ),
        )
    }

    /**
     * Trims the outer whitespace, then requires 1..maxLength characters. Inner whitespace, control
     * characters or Unicode format characters such as zero-width joiners reject the value, so " ab
     * " returns "ab" while "a b" returns null.
     */
    private fun opaqueValue(
        value: String,
        maxLength: Int,
    ): String? {
        val trimmed = value.trim()
        if (trimmed.length !in 1..maxLength) {
            return null
        }

        val unsafe =
            trimmed.any { character ->
                character.isISOControl() ||
                character.isWhitespace() ||
                character.category == CharCategory.FORMAT
            }

        return trimmed.takeUnless { unsafe }
    }

    /**
     * Stricter than opaqueValue: after trimming, only ASCII letters, digits and . _ - are allowed.
     * So "plan.v1" passes, while "plan/v1" or any accented letter fails.
     */
    private fun machineValue(
        value: String,
        maxLength: Int,
    ): String? {
        val trimmed = value.trim()
        if (trimmed.length !in 1..maxLength) {
            return null
        }

        val unsafe =
            trimmed.any { character ->
                !character.isAsciiLetterOrDigit() &&
                character !in MACHINE_PUNCTUATION
            }

        return trimmed.takeUnless { unsafe }
    }

    /**
     * Uses explicit ranges because Char.isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

    private const val MAX_PURCHASE_ID_LENGTH = 128

    private const val MAX_PRODUCT_ID_LENGTH = 128

    private const val MAX_BASE_PLAN_ID_LENGTH = 128

    private const val MAX_GOOGLE_OBFUSCATED_ACCOUNT_ID_LENGTH = 64

    private const val MAX_LIFECYCLE_LENGTH = 64

    private const val MACHINE_PUNCTUATION = "._-"
}
