package org.elvefen

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import org.elvefen.authv2.platform.AndroidCredentialSessionManager

// Synthetic suspend lambda backing the confirm-to-log-out flow.
internal class ExtensionsKtLogOutWithConfirm11(
    private val hostActivity: FragmentActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // If clearing throws, logOut still runs, and the exception then propagates to the caller.
        try {
            AndroidCredentialSessionManager.clearAfterLogout(hostActivity)
        } finally {
            // Log out even if clearing the stored credentials fails
            logOut()
        }
    }
}
