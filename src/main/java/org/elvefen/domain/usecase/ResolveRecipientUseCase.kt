package org.elvefen.domain.usecase

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.thoughtcrime.securesms.contacts.sync.ContactDiscovery
import org.thoughtcrime.securesms.jobmanager.impl.NetworkConstraint
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.recipients.Recipient
import java.io.IOException

/**
 * UseCase for discovering and resolving a recipient from a string identifier.
 * Encapsulates the logic of checking registration, network, and performing discovery.
 */
class ResolveRecipientUseCase(private val context: Context) {

    /**
     * @param chatUUID The UUID or string identifier to discover.
     * @return The resolved [Recipient], or null if not registered or offline.
     */
    suspend operator fun invoke(chatUUID: String): Recipient? = withContext(Dispatchers.IO) {
        // Returns null before any lookup when this device is not registered or has no network.
        if (!SignalStore.account().isRegistered) return@withContext null
        if (!NetworkConstraint.isMet(context)) return@withContext null

        var recipient = Recipient.external(context, chatUUID)
        // Discovery runs only for an unregistered recipient or one without a service id. Otherwise
        // the existing recipient is returned as is.
        if (!recipient.isRegistered || !recipient.hasServiceId) {
            try {
                ContactDiscovery.refresh(context, recipient, false)
                // Reloaded by id so the result reflects what the refresh stored.
                recipient = Recipient.resolved(recipient.id)
            } catch (e: IOException) {
                // Discovery failed; fall back to the unresolved recipient.
            }
        }
        return@withContext recipient
    }
}
