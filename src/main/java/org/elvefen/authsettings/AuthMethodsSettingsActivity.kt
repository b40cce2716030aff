package org.elvefen.authsettings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.authv2.ui.AndroidGoogleCredentialClient
import org.elvefen.authv2.ui.AndroidPasskeyClient
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil

/**
 * Hosting Activity for account auth-method management.
 *
 * Thin host: it owns the [AuthMethodsSettingsViewModel] and fulfils its [AuthMethodsPlatformEffect]s
 * (passkey creation and Google credential acquisition) through the platform clients inside
 * `LaunchedEffect`, routing each result back into the ViewModel.
 */
class AuthMethodsSettingsActivity : AppCompatActivity() {

  private val viewModel: AuthMethodsSettingsViewModel by viewModel()

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Checked before any content is set, so a device that is not registered or not primary never
    // shows the screen or starts effects.
    if (!SignalStore.account().isRegistered || !SignalStore.account().isPrimaryDevice) {
      // Auth-method management is only available on a registered primary device.
      finish()
      // finish() does not end onCreate by itself, so the return stops the rest of setup.
      return
    }

    // A first launch has a null bundle, so this runs only when the Activity is recreated.
    if (savedInstanceState != null) {
      // Recreated host (e.g. rotation): let the ViewModel know.
      viewModel.onHostRecreated()
    }

    setContent {
      LinkTheme {
        val state by viewModel.state.collectAsState()

        // One-shot host bridges: each effect is fulfilled then routed back into the ViewModel.
        // Keyed on the ViewModel so it survives recomposition.
        LaunchedEffect(viewModel) {
          viewModel.effects.collect { effect ->
            when (effect) {
              is AuthMethodsPlatformEffect.CreatePasskey -> {
                val json = AndroidPasskeyClient.create(this@AuthMethodsSettingsActivity, effect.ceremony.requestJson)
                viewModel.onPasskeyCreationResult(json)
              }

              AuthMethodsPlatformEffect.AcquireGoogleCredential -> {
                val credential = AndroidGoogleCredentialClient.acquireFreshFirebaseIdToken(
                  this@AuthMethodsSettingsActivity,
                  `getString`(R.string.default_web_client_id)
                )
                viewModel.onGoogleCredentialResult(credential)
              }
            }
          }
        }

        AuthMethodsSettingsContent(
          state = state,
          onStart = viewModel::start,
          onRefresh = viewModel::refresh,
          onBack = { `onBackPressedDispatcher`.onBackPressed() },
          onAddPasskey = { viewModel.addPasskey(deviceDisplayName()) },
          onDeletePasskey = viewModel::deletePasskey,
          onLinkGoogle = viewModel::linkGoogle,
          onUnlinkGoogle = viewModel::unlinkGoogle,
          onDismissError = viewModel::dismissError
        )
      }
    }

    val root = findViewById<View>(android.R.id.content)
    // Gives the content root the theme background colour before system bars are configured.
    root.setBackgroundColor(ContextCompat.getColor(this, R.color.signal_colorBackground))
    Android16SystemBarsUtil.configureSystemBarsFull(window, root)
  }

  /** A device label for the passkey credential name, falling back to "Android". */
  private fun deviceDisplayName(): String {
    // Trimmed, non-empty and de-duplicated so identical values appear once: "Google" and "Google"
    // give "Google", while "samsung" and "SM-G991B" give "samsung SM-G991B". The comparison is
    // case-sensitive.
    val parts = listOf(Build.MANUFACTURER, Build.MODEL)
      .map { p -> p.trim() }
      .filter { p -> p.isNotEmpty() }
      .distinct()
    // With both fields blank the list is empty and joins to "", which falls back to "Android".
    return parts.joinToString(" ").ifBlank { "Android" }
  }

  companion object {
    fun newIntent(context: Context): Intent = Intent(context, AuthMethodsSettingsActivity::class.java)
  }
}
