package org.elvefen.authv2.data

import clientapi.common.v1.ErrorCode
import java.util.Locale
import org.elvefen.authv2.domain.AuthFieldViolation
import org.elvefen.authv2.domain.AuthRateLimit
import org.elvefen.authv2.domain.AuthTransportError
import org.elvefen.authv2.domain.AuthTransportFailure
import org.elvefen.request.clientapi.ClientApiResult

/**
 * Maps a ClientAPI error result into the feature-local, sanitized transport
 * model. Free-form server text is not propagated.
 */
object AuthTransportErrorMapper {
    /** Hard cap on field violations retained from one response. */
    private const val MAX_FIELD_VIOLATIONS: Int = 20

    /** Maximum retained length for request and trace identifiers. */
    private const val MAX_DIAGNOSTIC_TOKEN_LENGTH: Int = 128

    /** Maximum retained length for a structured field path. */
    private const val MAX_FIELD_PATH_LENGTH: Int = 128

    /** Maximum retained length for a machine-readable validation rule. */
    private const val MAX_RULE_LENGTH: Int = 64

    /** Maximum retained length for a rate-limit scope token. */
    private const val MAX_SCOPE_LENGTH: Int = 64

    /**
     * At most 20 violations are inspected, and fewer may survive the filter, so if the first 20
     * are all invalid the list is empty even when valid ones follow. Rate-limit limit and reset
     * time become null when zero or negative, while retryAfterSeconds keeps 0.
     */
    fun map(error: ClientApiResult.Error): AuthTransportError = AuthTransportError(
        failure = error.code.toDomain(),
        requestId = error.requestId.diagnosticToken(),
        traceId = error.traceId.diagnosticToken(),
        fieldViolations = error.fieldViolations
            .take(MAX_FIELD_VIOLATIONS)
            .mapNotNull { violation ->
                val path = violation.field.fieldPath() ?: return@mapNotNull null
                // A violation is dropped whole when either its path or its rule fails; no
                // violation with only one part is kept.
                val rule = violation.rule.machineToken(MAX_RULE_LENGTH) ?: return@mapNotNull null
                AuthFieldViolation(path, rule)
            },
        rateLimit = error.rateLimit?.let { limit ->
            AuthRateLimit(
                scope = limit.scope.machineToken(MAX_SCOPE_LENGTH),
                limit = limit.limit?.takeIf { it > 0 },
                resetAtEpochSeconds = limit.resetAtEpochSeconds?.takeIf { it > 0 },
                retryAfterSeconds = limit.retryAfterSeconds?.takeIf { it >= 0 },
            )
        },
    )

    /**
     * A when used as an expression must cover every enum case, so a new ErrorCode value stops this
     * from compiling until it is mapped; an unspecified code becomes PROTOCOL_VIOLATION.
     */
    private fun ErrorCode.toDomain(): AuthTransportFailure = when (this) {
        ErrorCode.ERROR_CODE_INVALID_ARGUMENT -> AuthTransportFailure.INVALID_ARGUMENT
        ErrorCode.ERROR_CODE_UNAUTHENTICATED -> AuthTransportFailure.UNAUTHENTICATED
        ErrorCode.ERROR_CODE_PERMISSION_DENIED -> AuthTransportFailure.PERMISSION_DENIED
        ErrorCode.ERROR_CODE_NOT_FOUND -> AuthTransportFailure.NOT_FOUND
        ErrorCode.ERROR_CODE_VALIDATION_FAILED -> AuthTransportFailure.VALIDATION_FAILED
        ErrorCode.ERROR_CODE_RATE_LIMITED -> AuthTransportFailure.RATE_LIMITED
        ErrorCode.ERROR_CODE_UNAVAILABLE -> AuthTransportFailure.UNAVAILABLE
        ErrorCode.ERROR_CODE_TIMEOUT -> AuthTransportFailure.TIMEOUT
        ErrorCode.ERROR_CODE_INTERNAL -> AuthTransportFailure.INTERNAL
        ErrorCode.ERROR_CODE_UNSPECIFIED -> AuthTransportFailure.PROTOCOL_VIOLATION
    }

    /**
     * Trims, then truncates, then rejects the whole token if any ISO control character remains: a
     * 200-character ID keeps its first 128, "abc\n" trims to "abc" and is kept, and "a\tb" returns
     * null.
     */
    private fun String.diagnosticToken(): String? =
        trim()
            .take(MAX_DIAGNOSTIC_TOKEN_LENGTH)
            .takeIf { it.isNotEmpty() && it.none(Char::isISOControl) }

    /**
     * Unlike diagnosticToken, an over-long path is rejected rather than cut, since a truncated
     * path could name a different field; "items[0].name" passes and "naïve" returns null.
     */
    private fun String.fieldPath(): String? =
        trim()
            .takeIf { value ->
                value.length in 1..MAX_FIELD_PATH_LENGTH &&
                    value.all { it.isAsciiLetterOrDigit() || it in FIELD_PATH_PUNCTUATION }
            }

    /**
     * Lowercasing with Locale.US keeps the result independent of the device locale, for example
     * the Turkish dotted and dotless i. The length check runs afterwards and rejects rather than
     * truncates, so "Too_Short" becomes "too_short" and a 65-character rule returns null when
     * maxLength is 64.
     */
    private fun String.machineToken(maxLength: Int): String? =
        trim()
            .lowercase(Locale.US)
            .takeIf { value ->
                value.length in 1..maxLength &&
                    value.all { it.isAsciiLetterOrDigit() || it in MACHINE_PUNCTUATION }
            }

    /**
     * Char.isLetterOrDigit would also accept non-ASCII letters and digits; this accepts only the
     * three ASCII ranges.
     */
    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

    /**
     * Brackets appear only in FIELD_PATH_PUNCTUATION, so rules and scopes containing them are
     * rejected.
     */
    private const val MACHINE_PUNCTUATION = "._-"
    private const val FIELD_PATH_PUNCTUATION = "._-[]"
}
