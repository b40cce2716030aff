/*
 * Checks a push payload against the id it arrived under and yields a ValidatedPush, or maps a
 * client API error to a failure kind plus a retry delay in milliseconds. canonicalPushId checks
 * the UUID shape and rewrites the id through java.util.UUID, so the two ids may differ in letter
 * case.
 */
package org.elvefen.notifications.push

import clientapi.common.v1.ErrorCode
import clientapi.notifications.v1.PushDetails
import org.elvefen.request.clientapi.ClientApiResult
import java.util.UUID

object PushContract {
    fun validate(id: String, details: PushDetails, nowMs: Long): PushResult {
        val safeId = canonicalPushId(details.notification_id)
        // A null canonical id fails even when both ids are unparseable, since null equals null.
        if (safeId != canonicalPushId(id) || safeId == null) return PushResult.Failed(PushFailure.INVALID)
        if (details.schema_version != 1) return PushResult.Failed(PushFailure.UNSUPPORTED)
        val presentation = details.presentation ?: return PushResult.Failed(PushFailure.INVALID)
        if (presentation.title.isBlank() && presentation.body.isBlank()) {
            return PushResult.Failed(PushFailure.INVALID)
        }
        val expiresAt = details.expires_at_unix_ms
        // A zero or negative expiry counts as malformed, while a time already passed is reported
        // as unavailable.
        if (expiresAt <= 0L) return PushResult.Failed(PushFailure.INVALID)
        if (expiresAt <= nowMs) return PushResult.Failed(PushFailure.UNAVAILABLE)
        return PushResult.Ready(
            ValidatedPush(
                notificationId = safeId,
                title = presentation.title,
                body = presentation.body,
                deeplink = details.deeplink,
                expiresAtMs = expiresAt
            )
        )
    }

    fun failure(error: ClientApiResult.Error, nowMs: Long): PushResult.Failed {
        val kind = when (error.code) {
            ErrorCode.ERROR_CODE_UNAUTHENTICATED -> PushFailure.SIGN_IN
            ErrorCode.ERROR_CODE_PERMISSION_DENIED -> PushFailure.FORBIDDEN
            ErrorCode.ERROR_CODE_NOT_FOUND -> PushFailure.UNAVAILABLE
            ErrorCode.ERROR_CODE_RATE_LIMITED -> PushFailure.RATE_LIMITED
            ErrorCode.ERROR_CODE_INVALID_ARGUMENT,
            ErrorCode.ERROR_CODE_VALIDATION_FAILED -> PushFailure.INVALID
            else -> PushFailure.NETWORK
        }
        // Example: retryAfterSeconds 30 gives 30000, and a reset at 1000 s with nowMs 995000 gives
        // 5000, so the delay is 30000 ms. Missing rate-limit data gives 0.
        val retryAfter = (error.rateLimit?.retryAfterSeconds ?: 0L).coerceIn(0L, 86_400L) * 1_000L
        // Capping at Long.MAX_VALUE / 1000 keeps the multiplication by 1000 on the next line from
        // overflowing.
        val resetAt = (error.rateLimit?.resetAtEpochSeconds ?: 0L).coerceIn(0L, Long.MAX_VALUE / 1_000L)
        val reset = (resetAt * 1_000L - nowMs).coerceAtLeast(0L)
        return PushResult.Failed(kind, maxOf(retryAfter, reset))
    }
}

private val UUID_PATTERN = Regex(
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
)

fun canonicalPushId(value: String?): String? = value
    ?.takeIf { UUID_PATTERN.matches(it) }
    ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
