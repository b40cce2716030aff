/*
 * Runs the device transfer screen for a role read from the launching intent. It builds a view
 * model for that role and renders the compose screen from its state flow. One-shot effects from
 * the view model trigger permission prompts, settings screens or finishing with a result.
 * Permission results and every resume are sent back to the view model as actions. The screen stays
 * awake only during the active stages listed in keepsScreenOn.
 */
package org.elvefen.transfer.ui

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.elvefen.transfer.data.AndroidTransferPreflight
import org.elvefen.transfer.domain.TransferRole
import org.elvefen.ui.compose.theme.LinkTheme
import org.signal.core.util.PendingIntentFlags
import org.elvefen.transfer.domain.TransferStage

/**
 * Hosts the device transfer flow for the role passed in the launching intent.
 */
class TransferV2Activity : ComponentActivity() {
    /**
     * A missing extra or an unknown name falls back to NEW_DEVICE, because runCatching turns the
     * exception from valueOf into null.
     */
    private val role: TransferRole by lazy {
        intent.getStringExtra(EXTRA_ROLE)
            ?.let { raw -> runCatching { TransferRole.valueOf(raw) }.getOrNull() }
            ?: TransferRole.NEW_DEVICE
    }

    /**
     * The factory gets the application context and the resolved role, so the view model is built
     * for the role in the intent.
     */
    private val viewModel by viewModels<TransferV2ViewModel> { TransferV2ViewModel.factory(applicationContext, role) }

    /**
     * The launcher is registered while the activity is being constructed, because result launchers
     * must be registered before the activity starts. The granted boolean is passed straight to the
     * view model.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.onPermissionResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The intent reopens this activity with the same role extra, and FLAG_ACTIVITY_SINGLE_TOP
        // reuses the top instance instead of stacking a new one. The flags from
        // PendingIntentFlags.mutable() let the system fill in the intent when it is sent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            newIntent(this, role).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntentFlags.mutable()
        )
        viewModel.attachPendingIntent(pendingIntent)

        setContent {
            LinkTheme {
                val state by viewModel.state.collectAsState()
                val keepScreenOn = state.stage.keepsScreenOn()
                // Keyed on the boolean, so when it flips, onDispose clears the flag before the
                // effect runs again. The flag is therefore set only while the value is true, and
                // it is also cleared when the composition leaves.
                DisposableEffect(keepScreenOn) {
                    if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }

                // The Unit key sends Start once each time this composition is created, including
                // after the activity is recreated.
                LaunchedEffect(Unit) { viewModel.onAction(TransferAction.Start) }
                LaunchedEffect(viewModel) {
                    viewModel.effects.collect { effect ->
                        when (effect) {
                            is TransferEffect.RequestPermission -> permissionLauncher.launch(AndroidTransferPreflight.permissionName(effect.permission))
                            // Opens this package's app details page, or the general settings page
                            // if that page cannot be opened.
                            TransferEffect.OpenAppSettings -> openSettings(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null)
                                ),
                                Intent(Settings.ACTION_SETTINGS)
                            )
                            TransferEffect.OpenLocationSettings -> openSettings(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                Intent(Settings.ACTION_SETTINGS)
                            )
                            TransferEffect.OpenWifiSettings -> openWifiSettings()
                            is TransferEffect.Finish -> {
                                // For example, success = false gives RESULT_CANCELED, and then the
                                // activity finishes.
                                setResult(if (effect.success) RESULT_OK else RESULT_CANCELED)
                                finish()
                            }
                        }
                    }
                }

                TransferV2Screen(state = state, onAction = viewModel::onAction)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on the first launch after onCreate, so the view model receives
        // ReturnedFromSettings even without a visit to settings.
        viewModel.onAction(TransferAction.ReturnedFromSettings)
    }

    private fun openWifiSettings() {
        openSettings(
            Intent(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI
                else Settings.ACTION_WIFI_SETTINGS
            ),
            Intent(Settings.ACTION_SETTINGS)
        )
    }

    private fun openSettings(primary: Intent, fallback: Intent) {
        // Only ActivityNotFoundException is caught, so if the fallback also fails, its exception
        // is not handled here.
        try {
            startActivity(primary)
        } catch (e: ActivityNotFoundException) {
            startActivity(fallback)
        }
    }

    companion object {
        private const val EXTRA_ROLE = "org.elvefen.transfer.ROLE"

        /**
         * JvmOverloads adds a Java overload without the role, which defaults to NEW_DEVICE, and
         * JvmStatic exposes it as a static method.
         */
        @JvmOverloads
        @JvmStatic
        fun newIntent(context: Context, role: TransferRole = TransferRole.NEW_DEVICE): Intent =
            Intent(context, TransferV2Activity::class.java).putExtra(EXTRA_ROLE, role.name)
    }
}

/** Стадии, во время которых экран не должен гаснуть. */
private fun TransferStage.keepsScreenOn(): Boolean = when (this) {
    // These stages return true, and any other stage, including ones added later, returns false.
    TransferStage.Preparing,
    TransferStage.Searching,
    TransferStage.Connecting,
    is TransferStage.VerifyCode,
    TransferStage.WaitingForOtherDevice,
    is TransferStage.Transferring,
    TransferStage.Finalizing -> true

    else -> false
}
