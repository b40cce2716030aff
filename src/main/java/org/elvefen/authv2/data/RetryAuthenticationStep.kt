/*
 * Retries a stored passkey authentication. A bootstrap record is completed only when it is ready,
 * uses the passkey method and has no saved response body; any other state reports a storage
 * failure.
 */
package org.elvefen.authv2.data

private suspend fun ChatPasskeyGateway.retryAuthenticationStep(): PasskeyAuthenticationResult {
    val record =
        (bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready)?.record
            ?: return PasskeyAuthenticationResult.BootstrapStorageFailure
    if (record.authenticationMethod != AuthV2BootstrapAuthenticationMethod.PASSKEY || record.responseBody != null) {
        return PasskeyAuthenticationResult.BootstrapStorageFailure
    }
    return completeStoredAuthentication(record)
}
