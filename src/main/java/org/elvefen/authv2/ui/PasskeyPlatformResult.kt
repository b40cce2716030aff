/*
 * Sealed outcomes of a platform passkey call; only Success carries data, a response JSON string,
 * and the five others are singletons.
 */
package org.elvefen.authv2.ui

sealed interface PasskeyPlatformResult {
    data class Success(val responseJson: String) : PasskeyPlatformResult

    data object Canceled : PasskeyPlatformResult

    data object Interrupted : PasskeyPlatformResult

    data object NoCredential : PasskeyPlatformResult

    data object Unavailable : PasskeyPlatformResult

    data object Failed : PasskeyPlatformResult
}
