/*
 * Draws the device transfer flow from a TransferUiState and reports every tap as a TransferAction
 * through onAction; it keeps no state of its own. Each stage is mapped by content() to a
 * TransferContent holding the title and description strings, an optional primary button label, and
 * flags for the cancel and code-mismatch buttons. Below the texts comes a widget for the stage:
 * the code for VerifyCode, a progress bar for Transferring, or a spinner for the waiting stages.
 * Only showCancelConfirmation drives the stop dialog, so it closes when the state changes, not by
 * itself.
 */
package org.elvefen.transfer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.transfer.domain.TransferFailure
import org.elvefen.transfer.domain.TransferStage
import org.elvefen.transfer.domain.TransferUiState
import org.elvefen.transfer.domain.TransferUnavailableReason
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R

/**
 * The device transfer screen: what the current stage means, its one action (grant, open settings,
 * verify the code, retry, done), and cancel or stop with a confirmation while a transfer can still
 * be abandoned.
 */
@Composable
internal fun TransferV2Screen(state: TransferUiState, onAction: (TransferAction) -> Unit) {
  val colors = LinkTheme.colors
  val content = state.stage.content()
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.page)
      .safeDrawingPadding()
      .padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
  ) {
    Text(stringResource(content.title), color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(12.dp))
    Text(stringResource(content.description), color = colors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(24.dp))
    // Unavailable, PermissionRequired, WifiDisabled, LocationServicesDisabled, Completed and
    // Failed fall to else and show nothing here.
    when (val stage = state.stage) {
      is TransferStage.VerifyCode -> Text(stage.code, color = colors.textPrimary, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
      is TransferStage.Transferring -> {
        val fraction = stage.progress.fraction
        // With a null fraction the bar runs indeterminate; otherwise it fills to the fraction, so
        // 0.25 fills a quarter of the width.
        if (fraction != null) {
          LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        } else {
          LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.transfer_v2_items, stage.progress.completedItems), color = colors.textSecondary, fontSize = 13.sp)
      }
      TransferStage.CheckingEnvironment,
      TransferStage.Preparing,
      TransferStage.Searching,
      TransferStage.WaitingForOtherDevice,
      TransferStage.Connecting,
      TransferStage.Finalizing -> CircularProgressIndicator()
      else -> Unit
    }
    Spacer(Modifier.height(32.dp))
    // No button is drawn when a stage has no primary label. In VerifyCode the button sends
    // VerifyCode, and in every other stage it sends PrimaryAction, so that one action stands for
    // close, allow, open settings, try again and done.
    content.primaryAction?.let { label ->
      Button(
        onClick = { onAction(if (state.stage is TransferStage.VerifyCode) TransferAction.VerifyCode else TransferAction.PrimaryAction) },
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text(stringResource(label))
      }
    }
    // Only the VerifyCode stage sets this flag.
    if (content.showCodeMismatch) {
      TextButton(onClick = { onAction(TransferAction.CodeMismatch) }, modifier = Modifier.fillMaxWidth()) {
        TransferCodeMismatchLabel(colors)
      }
    }
    // Set for the stages from CheckingEnvironment through Finalizing, VerifyCode included; the
    // setup problems, Completed and Failed leave it off.
    if (content.showCancel) {
      TextButton(onClick = { onAction(TransferAction.Cancel) }, modifier = Modifier.fillMaxWidth()) {
        TransferCancelOrStopLabel(state, colors)
      }
    }
  }
  // Drawn outside the Column so it lies over the screen. Tapping outside, confirm or dismiss each
  // only sends an action, and the dialog stays until the state clears the flag.
  if (state.showCancelConfirmation) {
    AlertDialog(
      onDismissRequest = { onAction(TransferAction.DismissCancel) },
      text = { Text(stringResource(R.string.transfer_v2_stop_message)) },
      confirmButton = {
        TextButton(onClick = { onAction(TransferAction.ConfirmCancel) }) { TransferStopLabel(colors) }
      },
      dismissButton = {
        TextButton(onClick = { onAction(TransferAction.DismissCancel) }) { Text(stringResource(R.string.transfer_v2_continue)) }
      },
    )
  }
}

/**
 * This is an exhaustive when with no else, so a new stage will not compile until it is given
 * content here.
 */
private fun TransferStage.content(): TransferContent = when (this) {
  TransferStage.CheckingEnvironment -> TransferContent(R.string.transfer_v2_checking_title, R.string.transfer_v2_checking_description, showCancel = true)
  is TransferStage.Unavailable -> TransferContent(
    R.string.transfer_v2_unavailable_title,
    when (reason) {
      TransferUnavailableReason.WIFI_DIRECT_NOT_SUPPORTED -> R.string.transfer_v2_unavailable_not_supported
      // Both Wi-Fi availability reasons share one description; only missing Wi-Fi Direct support
      // has its own.
      TransferUnavailableReason.WIFI_MANAGER_NOT_AVAILABLE,
      TransferUnavailableReason.WIFI_DIRECT_NOT_AVAILABLE -> R.string.transfer_v2_unavailable_wifi
    },
    primaryAction = R.string.transfer_v2_close,
  )
  is TransferStage.PermissionRequired -> TransferContent(
    R.string.transfer_v2_permission_title,
    R.string.transfer_v2_permission_description,
    primaryAction = if (wasDenied) R.string.transfer_v2_open_settings else R.string.transfer_v2_allow,
  )
  // Like a permission that was already denied, a disabled Wi-Fi or location service gets the
  // open-settings label. A permission asked for the first time gets the allow label.
  TransferStage.WifiDisabled -> TransferContent(R.string.transfer_v2_wifi_title, R.string.transfer_v2_wifi_description, primaryAction = R.string.transfer_v2_open_settings)
  TransferStage.LocationServicesDisabled -> TransferContent(R.string.transfer_v2_location_title, R.string.transfer_v2_location_description, primaryAction = R.string.transfer_v2_open_settings)
  // Preparing borrows the searching description, so the two stages differ only in title.
  TransferStage.Preparing -> TransferContent(R.string.transfer_v2_preparing_title, R.string.transfer_v2_searching_description, showCancel = true)
  TransferStage.Searching -> TransferContent(R.string.transfer_v2_searching_title, R.string.transfer_v2_searching_description, showCancel = true)
  is TransferStage.VerifyCode -> TransferContent(
    R.string.transfer_v2_verify_title,
    R.string.transfer_v2_verify_description,
    primaryAction = R.string.transfer_v2_codes_match,
    showCancel = true,
    showCodeMismatch = true,
  )
  TransferStage.WaitingForOtherDevice -> TransferContent(R.string.transfer_v2_waiting_title, R.string.transfer_v2_waiting_description, showCancel = true)
  // Connecting, Transferring and Finalizing share the keep-close description and differ in title
  // and widget.
  TransferStage.Connecting -> TransferContent(R.string.transfer_v2_connecting_title, R.string.transfer_v2_keep_close_description, showCancel = true)
  is TransferStage.Transferring -> TransferContent(R.string.transfer_v2_transferring_title, R.string.transfer_v2_keep_close_description, showCancel = true)
  TransferStage.Finalizing -> TransferContent(R.string.transfer_v2_finalizing_title, R.string.transfer_v2_keep_close_description, showCancel = true)
  // Completed and Failed offer no cancel; their only way on is the primary button.
  TransferStage.Completed -> TransferContent(R.string.transfer_v2_completed_title, R.string.transfer_v2_completed_description, primaryAction = R.string.transfer_v2_done)
  is TransferStage.Failed -> TransferContent(R.string.transfer_v2_failed_title, failure.descriptionRes(), primaryAction = R.string.transfer_v2_try_again)
}

/**
 * Each failure has its own description. Since this is an exhaustive when, a new failure value must
 * be added here before the code compiles.
 */
private fun TransferFailure.descriptionRes(): Int = when (this) {
  TransferFailure.CONNECTION_FAILED -> R.string.transfer_v2_failed_connection
  TransferFailure.CONNECTION_LOST -> R.string.transfer_v2_failed_connection_lost
  TransferFailure.CODE_MISMATCH -> R.string.transfer_v2_failed_code_mismatch
  TransferFailure.VERSION_DOWNGRADE -> R.string.transfer_v2_failed_version
  TransferFailure.RESTORE_FAILED -> R.string.transfer_v2_failed_restore
  TransferFailure.TIMED_OUT -> R.string.transfer_v2_failed_timed_out
  TransferFailure.UNKNOWN -> R.string.transfer_v2_failed_unknown
}
