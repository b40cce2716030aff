/*
 * Resolves the current payment identity from account storage, returning null until app
 * dependencies are initialized or when reading fails.
 */
package org.elvefen.payment.v2.data

import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore

class SignalPaymentIdentityProvider(
    private val dependenciesReady: () -> Boolean = ApplicationDependencies::isInitialized,
    private val readAccount: () -> PaymentIdentity? = {
        SignalStore.account().let { account ->
            val e164 = account.e164?.takeIf { it.isNotBlank() }
            // Prefer the ACI as the identity and fall back to the phone number.
            (account.aci?.toString()?.takeIf { it.isNotBlank() } ?: e164)
                ?.let { PaymentIdentity(it, e164) }
        }
    }
) : PaymentIdentityProvider {
    override fun current(): PaymentIdentity? {
        // Checked first so account storage is not read before dependencies exist.
        if (!dependenciesReady()) return null
        // Any exception from the reader becomes null, so callers cannot tell a failure from a
        // missing identity.
        return runCatching { readAccount() }.getOrNull()
    }
}
