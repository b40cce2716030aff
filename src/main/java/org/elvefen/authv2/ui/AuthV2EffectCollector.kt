/*
 * Turns each authentication effect from a flow into a platform action, such as launching an
 * activity, picker or permission request, hiding the keyboard, or calling a credential client.
 * Results that are available right away are passed straight back to the view model: passkey and
 * Google credential outcomes, a permission already held, and a picker that could not open. Results
 * from launchers arrive through those launchers' own callbacks instead. Because emit suspends
 * during credential calls and the billing delay, the next effect is handled only after the current
 * one finishes.
 */
package org.elvefen.authv2.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.authv2.domain.AuthPermission
import org.elvefen.authv2.domain.AuthV2Effect
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.transfer.ui.TransferV2Activity
import org.thoughtcrime.securesms.R

/**
 * Holds no state of its own beyond the injected callbacks, launchers, context and view model.
 * Where an Activity is needed and the context is not one, the effect falls back to an unavailable
 * result or is skipped.
 */
internal class AuthV2EffectCollector(
    private val onFinish: () -> Unit,
    private val onOpenMain: () -> Unit,
    private val transferLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val onStartSmsRetriever: () -> Unit,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val viewModel: AuthCoordinatorViewModel,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val localBackupPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localBackupFallbackPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val localBackupDirectoryPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : FlowCollector<AuthV2Effect> {

    override suspend fun emit(value: AuthV2Effect) {
        when (value) {
            AuthV2Effect.Finish -> onFinish()
            AuthV2Effect.OpenMain -> onOpenMain()
            AuthV2Effect.LaunchTransfer -> transferLauncher.launch(TransferV2Activity.newIntent(context))
            AuthV2Effect.StartSmsRetriever -> onStartSmsRetriever()
            AuthV2Effect.LaunchLocalBackupPicker -> {
                // Launching throws when no installed activity can handle the request, so each
                // failure is caught and the next step is tried instead of crashing the collector.
                val launched = runCatching {
                    localBackupPickerLauncher.launch(
                        arrayOf("application/octet-stream", "application/zip", "*/*")
                    )
                }
                if (launched.isFailure) {
                    val fallbackLaunched = runCatching { localBackupFallbackPickerLauncher.launch("*/*") }
                    if (fallbackLaunched.isFailure) {
                        viewModel.onLocalBackupPickerUnavailable()
                    }
                }
            }
            AuthV2Effect.LaunchLocalBackupDirectoryPicker -> {
                // A null start location lets the system directory picker choose its own starting
                // folder.
                if (runCatching { localBackupDirectoryPickerLauncher.launch(null) }.isFailure) {
                    viewModel.onLocalBackupDirectoryPickerUnavailable()
                }
            }
            AuthV2Effect.HideKeyboard -> {
                // force = true clears focus even from an element that would otherwise keep it. The
                // keyboard controller may be absent, in which case only focus is cleared.
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
            }
            is AuthV2Effect.RequestSystemPermission -> {
                val manifestPermission = manifestPermission(value.permission)
                // Either a null manifest mapping or a permission the app already holds is reported
                // as granted immediately, and no system dialog is shown.
                if (manifestPermission == null || context.hasAuthPermission(value.permission)) {
                    viewModel.onIntent(
                        AuthV2Intent.PermissionResult(
                            permission = value.permission,
                            granted = true
                        )
                    )
                } else {
                    // When the context is not an Activity, the rationale check cannot run, so the
                    // normal permission request below is launched instead.
                    val activity = context as? Activity
                    // A retry without a rationale means the permission was permanently denied, so open app settings.
                    if (
                        value.isRetry &&
                        activity != null &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, manifestPermission)
                    ) {
                        // The package URI opens this app's own details screen, where the user can
                        // change the permission by hand. Any result comes back through the
                        // settings launcher's callback.
                        permissionSettingsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    } else {
                        // Each permission has its own launcher, so its callback knows which
                        // permission the grant or denial belongs to.
                        when (value.permission) {
                            AuthPermission.NOTIFICATIONS -> {
                                notificationPermissionLauncher.launch(manifestPermission)
                            }

                            AuthPermission.CONTACTS -> {
                                contactsPermissionLauncher.launch(manifestPermission)
                            }
                        }
                    }
                }
            }
            is AuthV2Effect.LaunchPasskeyAuthentication -> {
                // Suspends until the passkey client returns. Without an Activity, the result is
                // Unavailable, and the view model receives a result either way.
                val result = (context as? Activity)?.let { activity ->
                    AndroidPasskeyClient.authenticate(
                        activity = activity,
                        requestJson = value.requestJson,
                        preferImmediatelyAvailableCredentials = value.preferImmediatelyAvailableCredentials
                    )
                } ?: PasskeyPlatformResult.Unavailable
                viewModel.onPasskeyAuthenticationPlatformResult(result)
            }
            is AuthV2Effect.LaunchPasskeyRegistration -> {
                val result = (context as? Activity)?.let { activity ->
                    AndroidPasskeyClient.create(activity, value.requestJson)
                } ?: PasskeyPlatformResult.Unavailable
                viewModel.onPasskeyRegistrationPlatformResult(result)
            }
            // Uses the same client, server client id and result handler as the link case below.
            // The two effects differ only in which effect triggered them.
            AuthV2Effect.LaunchGoogleAuthentication -> {
                val result = (context as? Activity)?.let { activity ->
                    AndroidGoogleCredentialClient.acquireFreshFirebaseIdToken(
                        activity = activity,
                        serverClientId = context.getString(R.string.default_web_client_id)
                    )
                } ?: GoogleCredentialResult.Unavailable
                viewModel.onGoogleCredentialResult(result)
            }
            AuthV2Effect.LaunchGoogleLinkAuthentication -> {
                val result = (context as? Activity)?.let { activity ->
                    AndroidGoogleCredentialClient.acquireFreshFirebaseIdToken(
                        activity = activity,
                        serverClientId = context.getString(R.string.default_web_client_id)
                    )
                } ?: GoogleCredentialResult.Unavailable
                viewModel.onGoogleCredentialResult(result)
            }
            AuthV2Effect.ClearGoogleAuthenticationSession -> {
                // Only clears the session, and nothing is reported back to the view model.
                AndroidGoogleCredentialClient.clearFirebaseSession()
            }
            is AuthV2Effect.LaunchPremiumBilling -> {
                // Pauses 220 ms before starting billing, and no other effect is handled during the
                // pause. Without an Activity, billing is not launched and the view model is not
                // called.
                delay(220)
                (context as? Activity)?.let { activity ->
                    viewModel.launchPremiumBilling(
                        activity = activity,
                        localId = value.localId
                    )
                }
            }
        }
    }
}
