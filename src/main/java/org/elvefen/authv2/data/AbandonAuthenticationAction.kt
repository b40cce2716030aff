package org.elvefen.authv2.data

internal class AbandonAuthenticationAction(private val gateway: ChatPasskeyGateway) {
  suspend operator fun invoke() {
    // An empty or unreadable journal is left untouched.
    val current = gateway.bootstrapStore.read() as? AuthV2BootstrapReadResult.Ready ?: return
    // Only a passkey request that never got a response is dropped.
    if (current.record.authenticationMethod == AuthV2BootstrapAuthenticationMethod.PASSKEY && current.record.responseBody == null) {
      // Anything answered or from another method is kept for resumption.
      gateway.bootstrapStore.clear()
    }
  }
}
