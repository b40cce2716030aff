/*
 * Retries registration by delegating entirely to completing the pending registration.
 */
package org.elvefen.authv2.data

private suspend fun ChatPasskeyGateway.retryRegistrationStep(): PasskeyRegistrationResult {
    return completePendingRegistration()
}
