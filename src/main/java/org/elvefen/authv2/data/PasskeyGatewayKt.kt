@file:JvmName("PasskeyGatewayKt")

package org.elvefen.authv2.data

import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse

internal fun <T : Any> AuthV2ServiceResponse<T>.logResultCode(): String {
  return if (isSuccessful) {
    "success"
  } else {
    // A failed response with no error, or an error without a code, logs as "missing_error".
    error.orElse(null)?.code?.name ?: "missing_error"
  }
}
