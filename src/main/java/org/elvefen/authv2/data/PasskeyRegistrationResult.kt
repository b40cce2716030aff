/*
 * Defines the closed set of passkey registration outcomes; each is a singleton that carries no
 * data, so callers can match them exhaustively with `when` and no else branch.
 */
package org.elvefen.authv2.data

sealed interface PasskeyRegistrationResult {
    data object Success : PasskeyRegistrationResult

    data object DependencyUnavailable : PasskeyRegistrationResult

    data object AuthenticationRequired : PasskeyRegistrationResult

    data object RateLimited : PasskeyRegistrationResult

    data object LimitReached : PasskeyRegistrationResult

    data object CeremonyExpired : PasskeyRegistrationResult

    data object DeliveryUnknown : PasskeyRegistrationResult

    data object ProtocolFailure : PasskeyRegistrationResult
}
