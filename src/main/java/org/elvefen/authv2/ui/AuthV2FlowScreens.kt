/*
 * Lays out the auth v2 destinations in Compose. The Auth*Screen entry points mostly forward state
 * and the intent callback to screen composables. The backup and account-setup screens are drawn
 * here from AuthV2State fields such as backupCatalog, selectedBackup, backupRestore, backupError
 * and the dialog flags. None of these screens remembers state of its own. A click or edit goes out
 * as an AuthV2Intent, or through a callback for welcome actions and profile photos, and what is
 * shown changes only when new state comes back. Private helpers map backup sources, restore phases
 * and errors to string resources and format a backup's date and size.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthAccountFinalizationStatus
import org.elvefen.authv2.domain.AuthBackupCatalogState
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupPassphrase
import org.elvefen.authv2.domain.AuthBackupRestorePhase
import org.elvefen.authv2.domain.AuthBackupSource
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.CountrySelection
import org.elvefen.authv2.domain.WelcomeAction
import org.thoughtcrime.securesms.R
import java.text.DateFormat
import java.util.Date

/*
 * The screens of the auth v2 navigation graph (AuthV2Root): each destination's screen, fed from
 * the coordinator's state and reporting back through AuthV2Intent.
 */

@Composable
internal fun AuthWelcomeScreen(onAction: (WelcomeAction) -> Unit) {
  // Passed by position: the first lambda is Continue, the second Transfer.
  WelcomeScreen(
    { onAction(WelcomeAction.CONTINUE) },
    { onAction(WelcomeAction.TRANSFER) },
  )
}

@Composable
internal fun AuthPermissionsScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  PermissionsScreen(state = state, onContinue = { onIntent(AuthV2Intent.ContinueFromPermissions) })
}

@Composable
internal fun AuthPhoneScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  PhoneScreen(state = state, onIntent = onIntent)
}

@Composable
internal fun AuthCountryPickerScreen(countries: List<CountrySelection>, state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  // The current country from state is handed down as the selected one, so the picker can mark it.
  CountryPickerScreen(
    countries = countries,
    selectedRegionCode = state.country.regionCode,
    onBack = { onIntent(AuthV2Intent.Back) },
    onSelect = { onIntent(AuthV2Intent.SelectCountry(it)) },
  )
}

@Composable
internal fun AuthOtpScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  OtpScreen(state = state, onIntent = onIntent)
}

@Composable
internal fun AuthAccountBlockedScreen(state: AuthV2State) {
  // With no restriction in state this destination draws nothing.
  state.accountRestriction?.let { restriction -> AccountBlockedScreen(restriction = restriction) }
}

@Composable
internal fun AuthBackupSourceScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  BackupSourceScreen(state, onIntent)
}

@Composable
internal fun AuthBackupDetailsScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  BackupDetailsScreen(state, onIntent)
}

@Composable
internal fun AuthBackupProgressScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  BackupProgressScreen(state, onIntent)
}

@Composable
internal fun AuthBackupCompleteScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  BackupCompleteScreen(state, onIntent)
}

@Composable
internal fun AuthAccountSetupScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  AccountSetupScreen(state, onIntent)
}

@Composable
internal fun AuthPasskeyCreateScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  PasskeyCreateScreen(state, onIntent)
}

@Composable
internal fun AuthGoogleLinkScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  GoogleLinkScreen(state, onIntent)
}

@Composable
internal fun AuthProfileScreen(
  state: AuthV2State,
  onIntent: (AuthV2Intent) -> Unit,
  onPickFromGallery: () -> Unit,
  onTakePhoto: () -> Unit,
) {
  // Choosing or taking a photo goes through the caller's callbacks, not through intents.
  ProfileSetupScreen(state = state, onIntent = onIntent, onChoosePhoto = onPickFromGallery, onTakePhoto = onTakePhoto)
}

/** Where to restore from: the backups found (cloud first, then local), or skip restoring. */
@Composable
internal fun BackupSourceScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  val colors = authV2Colors()
  AuthAdaptiveScreen(
    footer = {
      TextButton(onClick = { onIntent(AuthV2Intent.ShowSkipBackupConfirmation) }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.auth_v2_backup_skip), color = colors.textSecondary, fontWeight = FontWeight.Medium)
      }
    },
  ) {
    Spacer(Modifier.height(24.dp))
    Text(stringResource(R.string.auth_v2_backup_source_title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 29.sp)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.auth_v2_backup_source_subtitle), color = colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    Spacer(Modifier.height(16.dp))
    // NotRequested and Loading share the spinner, and Unavailable offers a retry. A Ready list is
    // drawn in the order it arrives, and an empty one shows no rows.
    when (val catalog = state.backupCatalog) {
      AuthBackupCatalogState.NotRequested,
      AuthBackupCatalogState.Loading -> CircularProgressIndicator(color = colors.primary)
      AuthBackupCatalogState.Unavailable -> {
        AuthMessageCard(stringResource(R.string.auth_v2_backup_catalog_unavailable))
        TextButton(onClick = { onIntent(AuthV2Intent.RetryBackupCatalog) }) {
          Text(stringResource(R.string.auth_v2_retry), color = colors.primary)
        }
      }
      is AuthBackupCatalogState.Ready -> catalog.backups.forEach { backup ->
        // Only the local entry shows progress while a chosen file is inspected.
        val inspecting = state.isLocalBackupInspecting && backup.source == AuthBackupSource.LOCAL
        // A row cannot be tapped while it shows its inspecting spinner.
        BackupSourceRow(backup, inspecting) {
          // A local entry that still needs a file opens the chooser; any other entry is selected.
          onIntent(
            if (backup.source == AuthBackupSource.LOCAL && backup.requiresUserSelection) {
              AuthV2Intent.ChooseLocalBackup
            } else {
              AuthV2Intent.SelectBackup(backup.stableId)
            }
          )
        }
        Spacer(Modifier.height(12.dp))
      }
    }
    // Shown under whichever catalog state is current, so a failed selection stays visible next to
    // the list.
    state.backupError?.let { BackupErrorText(it) }
  }
  // Drawn outside the adaptive layout, as a dialog over it; both dismissing and Cancel send the
  // same dismiss intent.
  if (state.isSkipBackupConfirmationVisible) {
    AlertDialog(
      onDismissRequest = { onIntent(AuthV2Intent.DismissSkipBackupConfirmation) },
      text = { Text(stringResource(R.string.auth_v2_backup_skip_confirm)) },
      confirmButton = {
        TextButton(onClick = { onIntent(AuthV2Intent.ConfirmSkipBackup) }) {
          Text(stringResource(R.string.auth_v2_backup_skip), color = colors.danger)
        }
      },
      dismissButton = {
        TextButton(onClick = { onIntent(AuthV2Intent.DismissSkipBackupConfirmation) }) {
          Text(stringResource(R.string.auth_v2_cancel))
        }
      },
    )
  }
}

/** The chosen backup; a local one asks for its 30-digit passphrase before the restore starts. */
@Composable
internal fun BackupDetailsScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  val colors = authV2Colors()
  // May be null; the restore button is then disabled and no metadata card is shown.
  val backup = state.selectedBackup
  AuthAdaptiveScreen(
    footer = {
      AuthPrimaryButton(
        text = stringResource(R.string.auth_v2_backup_restore),
        onClick = {
          onIntent(if (backup?.source == AuthBackupSource.LOCAL) AuthV2Intent.ShowBackupPassphrase else AuthV2Intent.StartBackupRestore)
        },
        enabled = backup != null,
      )
    },
  ) {
    Spacer(Modifier.height(24.dp))
    Text(stringResource(R.string.auth_v2_backup_details_title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    if (backup != null) {
      BackupMetadata(backup)
    }
    state.backupError?.let { BackupErrorText(it) }
  }
  if (state.isBackupPassphraseVisible) {
    AlertDialog(
      onDismissRequest = { onIntent(AuthV2Intent.DismissBackupPassphrase) },
      title = { Text(stringResource(R.string.auth_v2_backup_passphrase_title)) },
      text = {
        Column {
          OutlinedTextField(
            value = state.backupPassphrase,
            onValueChange = { onIntent(AuthV2Intent.ChangeBackupPassphrase(it)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          )
          Spacer(Modifier.height(8.dp))
          // An invalid passphrase replaces the counter text entirely.
          Text(
            text = if (state.backupPassphraseInvalid) {
              stringResource(R.string.auth_v2_backup_code_invalid)
            } else {
              // The counter counts every character in state.backupPassphrase against the 30 of
              // AuthBackupPassphrase.LENGTH, e.g. 12 of 30.
              stringResource(R.string.auth_v2_backup_code_counter, state.backupPassphrase.length, AuthBackupPassphrase.LENGTH)
            },
            color = if (state.backupPassphraseInvalid) colors.danger else colors.textSecondary,
            fontSize = 12.sp,
          )
        }
      },
      confirmButton = {
        TextButton(onClick = { onIntent(AuthV2Intent.ConfirmBackupPassphrase) }) {
          Text(stringResource(R.string.auth_v2_continue))
        }
      },
      dismissButton = {
        TextButton(onClick = { onIntent(AuthV2Intent.DismissBackupPassphrase) }) {
          Text(stringResource(R.string.auth_v2_cancel))
        }
      },
    )
  }
}

/** The running restore: phase and share done; a failure offers the way back to the details. */
@Composable
internal fun BackupProgressScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  val colors = authV2Colors()
  // Only read when there is no error.
  val restore = state.backupRestore
  val error = state.backupError
  AuthAdaptiveScreen(
    bodyVerticalArrangement = Arrangement.Center,
    footer = if (error != null) {
      { AuthPrimaryButton(text = stringResource(R.string.auth_v2_back), onClick = { onIntent(AuthV2Intent.ReturnToBackupDetails) }) }
    } else {
      null
    },
  ) {
    Text(stringResource(R.string.auth_v2_backup_progress_title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(24.dp))
    if (error != null) {
      BackupErrorText(error)
    } else {
      LinearProgressIndicator(
        progress = { restore.progressPercent.coerceIn(0, 100) / 100f },
        modifier = Modifier.fillMaxWidth(),
        color = colors.primary,
      )
      Spacer(Modifier.height(12.dp))
      Text(
        text = stringResource(R.string.auth_v2_backup_progress_value, restore.phase.label(), restore.progressPercent.coerceIn(0, 100)),
        color = colors.textSecondary,
        fontSize = 14.sp,
      )
    }
  }
}

/** Restore done; when backups must keep running, the folder for future backups is chosen here. */
@Composable
internal fun BackupCompleteScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  val colors = authV2Colors()
  AuthAdaptiveScreen(
    bodyVerticalArrangement = Arrangement.Center,
    footer = {
      if (state.isBackupDirectoryRequired) {
        AuthPrimaryButton(
          text = stringResource(R.string.RestoreBackupFragment__choose_folder),
          onClick = { onIntent(AuthV2Intent.ChooseFutureBackupDirectory) },
          loading = state.isBackupDirectoryConfiguring,
        )
        TextButton(onClick = { onIntent(AuthV2Intent.SkipFutureBackupDirectory) }, modifier = Modifier.fillMaxWidth()) {
          Text(stringResource(R.string.RestoreBackupFragment__not_now), color = colors.textSecondary)
        }
      } else {
        AuthPrimaryButton(text = stringResource(R.string.auth_v2_continue), onClick = { onIntent(AuthV2Intent.ContinueAfterBackupRestore) })
      }
    },
  ) {
    Text(stringResource(R.string.auth_v2_backup_complete_title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    if (state.isBackupDirectoryRequired) {
      Text(stringResource(R.string.auth_v2_backup_directory_subtitle), color = colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    // The error text appears below whichever footer is shown, so a failed folder setup can be
    // retried from the same screen.
    state.backupError?.let { BackupErrorText(it) }
  }
}

/** Account keys and attributes are being set up; a failure offers a retry. */
@Composable
internal fun AccountSetupScreen(state: AuthV2State, onIntent: (AuthV2Intent) -> Unit) {
  val colors = authV2Colors()
  // Only FAILED counts as failure; any other status shows the spinner and offers no button.
  val failed = state.accountFinalizationStatus == AuthAccountFinalizationStatus.FAILED
  AuthAdaptiveScreen(
    bodyVerticalArrangement = Arrangement.Center,
    footer = if (failed) {
      { AuthPrimaryButton(text = stringResource(R.string.auth_v2_retry), onClick = { onIntent(AuthV2Intent.RetryAccountFinalization) }) }
    } else {
      null
    },
  ) {
    Box(contentAlignment = Alignment.Center) {
      // The failure mark replaces the spinner, so the two are never drawn together.
      if (failed) {
        Text(text = "!", color = colors.danger, fontSize = 44.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp)
      } else {
        CircularProgressIndicator(modifier = Modifier.size(52.dp), color = colors.primary, strokeWidth = 5.dp)
      }
    }
    Spacer(Modifier.height(24.dp))
    // The title switches with the same flag as the icon and footer.
    Text(
      text = stringResource(if (failed) R.string.auth_v2_account_setup_failed else R.string.auth_v2_account_setup_title),
      color = colors.textPrimary,
      fontSize = 20.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )
  }
}

@Composable
private fun BackupSourceRow(backup: AuthBackupDescriptor, inspecting: Boolean, onClick: () -> Unit) {
  val colors = authV2Colors()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(colors.card, RoundedCornerShape(16.dp))
      .clickable(enabled = !inspecting, onClick = onClick)
      .padding(16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(stringResource(backup.source.titleRes()), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      // Left out when neither date nor size is known.
      backupSummary(backup)?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
    }
    if (inspecting) {
      CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
    }
  }
}

@Composable
private fun BackupMetadata(backup: AuthBackupDescriptor) {
  val colors = authV2Colors()
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colors.card, RoundedCornerShape(16.dp))
      .padding(horizontal = 18.dp, vertical = 12.dp),
  ) {
    Text(stringResource(backup.source.titleRes()), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    backupSummary(backup)?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
  }
}

@Composable
private fun BackupErrorText(error: AuthBackupError) {
  Text(
    text = stringResource(error.messageRes()),
    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    color = authV2Colors().danger,
    fontSize = 12.sp,
    textAlign = TextAlign.Center,
    lineHeight = 17.sp,
  )
}

/** Date and size of a backup when known. */
private fun backupSummary(backup: AuthBackupDescriptor): String? {
  // listOfNotNull drops the unknown parts. The date is in medium form with a short time. Size is
  // in units of 1024×1024 bytes, so 5,242,880 bytes reads "5.0 MB", with the decimal sign set by
  // the default locale.
  val parts = listOfNotNull(
    backup.createdAtEpochMillis?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) },
    backup.sizeBytes?.let { bytes -> "%.1f MB".format(bytes / (1024.0 * 1024.0)) },
  )
  // With no parts this is null; with both, they read "date · size".
  return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

private fun AuthBackupSource.titleRes(): Int = when (this) {
  AuthBackupSource.LINK_CLOUD -> R.string.auth_v2_backup_source_cloud
  AuthBackupSource.LOCAL -> R.string.auth_v2_backup_source_local
}

@Composable
private fun AuthBackupRestorePhase.label(): String = stringResource(
  when (this) {
    // IDLE shares the preparing label and COMPLETE shares the finalizing one, so the text is never
    // blank.
    AuthBackupRestorePhase.IDLE,
    AuthBackupRestorePhase.PREPARING -> R.string.auth_v2_backup_phase_preparing
    AuthBackupRestorePhase.DOWNLOADING -> R.string.auth_v2_backup_phase_downloading
    AuthBackupRestorePhase.VERIFYING -> R.string.auth_v2_backup_phase_verifying
    AuthBackupRestorePhase.IMPORTING -> R.string.auth_v2_backup_phase_importing
    AuthBackupRestorePhase.FINALIZING,
    AuthBackupRestorePhase.COMPLETE -> R.string.auth_v2_backup_phase_finalizing
    AuthBackupRestorePhase.FAILED -> R.string.auth_v2_backup_phase_failed
  }
)

private fun AuthBackupError.messageRes(): Int = when (this) {
  AuthBackupError.FILE_PICKER_UNAVAILABLE -> R.string.auth_v2_backup_error_picker_unavailable
  // Not found and unreadable share one message, and the network and service cases reuse the code
  // screen's strings.
  AuthBackupError.FILE_NOT_FOUND,
  AuthBackupError.FILE_NOT_READABLE -> R.string.auth_v2_backup_error_file_unreadable
  AuthBackupError.UNSUPPORTED_FILE -> R.string.auth_v2_backup_error_unsupported
  AuthBackupError.INVALID_PASSPHRASE_OR_CORRUPT -> R.string.auth_v2_backup_error_passphrase
  AuthBackupError.NEWER_APP_REQUIRED -> R.string.auth_v2_backup_error_newer_app
  AuthBackupError.NETWORK_UNAVAILABLE -> R.string.auth_v2_otp_request_network_unavailable
  AuthBackupError.SERVICE_UNAVAILABLE -> R.string.auth_v2_otp_service_unavailable
  AuthBackupError.SESSION_EXPIRED -> R.string.auth_v2_backup_error_session_expired
  AuthBackupError.NOT_ENOUGH_STORAGE -> R.string.auth_v2_backup_error_storage
  AuthBackupError.UNKNOWN -> R.string.auth_v2_backup_error_unknown
}

/**
 * A country in a grouped list: the first row of a group rounds its top corners, the last its
 * bottom ones.
 */
@Composable
internal fun CountryPickerRow(
  country: CountrySelection,
  selected: Boolean,
  onClick: () -> Unit,
  top: Boolean,
  bottom: Boolean,
) {
  // top and bottom both true rounds a lone row on all corners; both false gives a square middle
  // row.
  val shape = RoundedCornerShape(
    topStart = if (top) 16.dp else 0.dp,
    topEnd = if (top) 16.dp else 0.dp,
    bottomStart = if (bottom) 16.dp else 0.dp,
    bottomEnd = if (bottom) 16.dp else 0.dp,
  )
  // Padding comes before the clip, so the inset stays outside the card. The clip comes before the
  // background, so the card colour follows the rounded shape.
  Box(
    Modifier
      .padding(horizontal = 16.dp)
      .clip(shape)
      .background(authV2Colors().card)
  ) {
    CountryRow(country = country, selected = selected, onSelect = { onClick() })
  }
}
