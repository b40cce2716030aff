package org.elvefen.authsettings

import android.util.Base64
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AuthMethodsSettingsPasskeyDetailEntry(
    entry: NavBackStackEntry,
    state: AuthMethodsSettingsState,
    navController: NavHostController,
    onDeletePasskey: (ByteArray) -> Unit
) {
    val encodedCredentialId = entry.arguments?.getString("credentialId") ?: ""
    // The route carries the credential id as unpadded URL-safe Base64; an invalid value yields null.
    val credentialId = remember(encodedCredentialId) {
        // runCatching absorbs the IllegalArgumentException that Base64.decode throws on malformed
        // input.
        runCatching {
            Base64.decode(encodedCredentialId, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }.getOrNull()
    }
    // ByteArray equals compares references, so contentEquals is needed to match by value.
    val passkey = state.passkeys.firstOrNull { passkey ->
        credentialId != null && passkey.credentialId.contentEquals(credentialId)
    }
    if (passkey == null) {
        // The passkey is gone (or the id could not be decoded), so leave the detail screen.
        LaunchedEffect(Unit) {
            navController.popBackStack()
        }
    } else {
        PasskeyDetailScreen(
            state,
            passkey,
            { navController.popBackStack() },
            { onDeletePasskey(passkey.credentialId) }
        )
    }
}
