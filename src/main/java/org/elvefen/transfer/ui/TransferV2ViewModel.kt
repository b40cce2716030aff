/*
 * Runs a device-to-device transfer screen for one role. UI actions and the repository's engine
 * events are both passed through TransferReducer into a single StateFlow, and one-shot effects
 * such as permission requests, settings screens and finishing go out through a buffered channel.
 * checkEnvironment runs the preflight first, and only a Ready result starts the repository; a
 * missing permission is requested once, then reported as denied. Each stage change rearms a
 * timeout job that fails the transfer if the stage lasts too long. The session and permission
 * flags are shared state changed by actions, engine events and the timeout.
 */
package org.elvefen.transfer.ui

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.elvefen.transfer.data.AndroidTransferPreflight
import org.elvefen.transfer.data.LegacyTransferRepository
import org.elvefen.transfer.data.NewDeviceLegacyTransferRepository
import org.elvefen.transfer.data.OldDeviceLegacyTransferRepository
import org.elvefen.transfer.domain.TransferEvent
import org.elvefen.transfer.domain.TransferFailure
import org.elvefen.transfer.domain.TransferPermission
import org.elvefen.transfer.domain.TransferPreflightPolicy
import org.elvefen.transfer.domain.TransferPreflightResult
import org.elvefen.transfer.domain.TransferReducer
import org.elvefen.transfer.domain.TransferRole
import org.elvefen.transfer.domain.TransferStage
import org.elvefen.transfer.domain.TransferTimeoutPolicy
import org.elvefen.transfer.domain.TransferUiState
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.util.TextSecurePreferences

class TransferV2ViewModel(
    context: Context,
    private val role: TransferRole,
    private val preflight: AndroidTransferPreflight = AndroidTransferPreflight(context),
    private val repository: LegacyTransferRepository = when (role) {
      TransferRole.NEW_DEVICE -> NewDeviceLegacyTransferRepository(context)
      TransferRole.OLD_DEVICE -> OldDeviceLegacyTransferRepository(context)
    }
) : ViewModel() {

  companion object {
    private val TAG = Log.tag(TransferV2ViewModel::class.java)

    /**
     * The ViewModel is built with the application context, so it holds no reference to the
     * screen's context.
     */
    fun factory(context: Context, role: TransferRole): ViewModelProvider.Factory {
      return object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
          // Throws IllegalArgumentException when the requested class is neither this class nor a
          // supertype of it.
          require(modelClass.isAssignableFrom(TransferV2ViewModel::class.java))
          @Suppress("UNCHECKED_CAST")
          return TransferV2ViewModel(context.applicationContext, role) as T
        }
      }
    }
  }

  private val appContext = context.applicationContext

  private val mutableState = MutableStateFlow(TransferUiState(role = role))
  val state: StateFlow<TransferUiState> = mutableState.asStateFlow()

  // trySend never suspends, so effects can be emitted from the plain functions below; each effect
  // is delivered to one collector.
  private val effectChannel = Channel<TransferEffect>(Channel.BUFFERED)
  val effects: Flow<TransferEffect> = effectChannel.receiveAsFlow()

  // Set once the repository has been started and cleared whenever it is stopped; together with
  // isActiveSession it keeps checkEnvironment from starting a second session.
  private var sessionStarted = false
  // Never reset, so the system permission prompt is shown at most once per ViewModel; later checks
  // report the permission as denied instead.
  private var permissionRequestAttempted = false
  private var permissionRequestInFlight = false
  // Passed to repository.start when the session begins, so it must be attached before the
  // preflight reaches Ready.
  private var pendingIntent: PendingIntent? = null
  private var stageTimeout: Job? = null

  init {
    // Collection runs until the ViewModel is cleared and feeds every engine event through
    // handleEngineEvent.
    viewModelScope.launch {
      repository.events.collect(::handleEngineEvent)
    }
  }

  fun attachPendingIntent(value: PendingIntent) {
    pendingIntent = value
  }

  fun onAction(action: TransferAction) {
    when (action) {
      TransferAction.Start, TransferAction.ReturnedFromSettings -> checkEnvironment()
      TransferAction.PrimaryAction -> handlePrimaryAction()
      TransferAction.VerifyCode -> {
        repository.verifyCode(true)
        reduce(TransferEvent.VerificationAccepted)
      }
      TransferAction.CodeMismatch -> {
        repository.verifyCode(false)
        repository.stop()
        sessionStarted = false
        reduce(TransferEvent.TransferFailed(TransferFailure.CODE_MISMATCH))
      }
      TransferAction.Cancel -> reduce(TransferEvent.ShowCancelConfirmation)
      TransferAction.DismissCancel -> reduce(TransferEvent.HideCancelConfirmation)
      // State is left unchanged here; the screen is expected to close on the Finish effect.
      TransferAction.ConfirmCancel -> {
        stageTimeout?.cancel()
        repository.stop()
        sessionStarted = false
        effectChannel.trySend(TransferEffect.Finish(success = false))
      }
    }
  }

  fun onPermissionResult(granted: Boolean) {
    permissionRequestInFlight = false
    // Falls back to the permission required by the running SDK version when the current stage is
    // not PermissionRequired.
    val permission = (mutableState.value.stage as? TransferStage.PermissionRequired)?.permission ?: AndroidTransferPreflight.permissionNameToDomain()
    if (granted) checkEnvironment() else reduce(TransferEvent.PermissionDenied(permission))
  }

  private fun checkEnvironment() {
    // For example, returning from settings while the stage is Searching does nothing, and neither
    // does a check made while a permission dialog is still open.
    if (permissionRequestInFlight || (sessionStarted && mutableState.value.stage.isActiveSession())) return
    reduce(TransferEvent.Retry)
    val preflightResult = preflight.inspect()
    reduce(TransferEvent.PreflightCompleted(preflightResult))

    // Results other than Ready and PermissionRequired reach the UI only through the
    // PreflightCompleted reduction above.
    when {
      preflightResult == TransferPreflightResult.Ready -> {
        sessionStarted = true
        repository.start(pendingIntent)
      }
      preflightResult is TransferPreflightResult.PermissionRequired -> {
        if (permissionRequestAttempted) {
          reduce(TransferEvent.PermissionDenied(preflightResult.permission))
        } else {
          permissionRequestAttempted = true
          permissionRequestInFlight = true
          effectChannel.trySend(TransferEffect.RequestPermission(preflightResult.permission))
        }
      }
    }
  }

  // The primary button's meaning depends on the current stage; stages without an action ignore it.
  private fun handlePrimaryAction() {
    when (val stage = mutableState.value.stage) {
      is TransferStage.PermissionRequired -> effectChannel.trySend(
        if (stage.wasDenied) TransferEffect.OpenAppSettings else TransferEffect.RequestPermission(stage.permission)
      )
      TransferStage.LocationServicesDisabled -> effectChannel.trySend(TransferEffect.OpenLocationSettings)
      TransferStage.WifiDisabled -> effectChannel.trySend(TransferEffect.OpenWifiSettings)
      is TransferStage.Unavailable -> effectChannel.trySend(TransferEffect.Finish(success = false))
      is TransferStage.Failed -> {
        repository.stop()
        sessionStarted = false
        checkEnvironment()
      }
      TransferStage.Completed -> {
        // Only the receiving device records the transfer in preferences.
        if (role == TransferRole.NEW_DEVICE) TextSecurePreferences.setDeviceTransfer(appContext, true)
        effectChannel.trySend(TransferEffect.Finish(success = true))
      }
      else -> Unit
    }
  }

  private fun handleEngineEvent(event: TransferEvent) {
    val stage = mutableState.value.stage
    // Completed and Failed are terminal here, so late engine events cannot overwrite them.
    if (stage == TransferStage.Completed || stage is TransferStage.Failed) return
    reduce(event)
    if (event == TransferEvent.TransferCompleted) {
      sessionStarted = false
      repository.stop(true)
    }
  }

  private fun reduce(event: TransferEvent) {
    val previous = mutableState.value
    val next = TransferReducer.reduce(previous, event)
    mutableState.value = next
    // Events that leave the stage equal keep the existing timer running instead of restarting it.
    if (previous.stage != next.stage) updateStageTimeout(next.stage)
  }

  private fun updateStageTimeout(stage: TransferStage) {
    stageTimeout?.cancel()
    // A null timeout means the stage has no time limit, so no timer is left running.
    val timeout = TransferTimeoutPolicy.timeoutMillis(stage) ?: run {
      stageTimeout = null
      return
    }
    stageTimeout = viewModelScope.launch {
      delay(timeout)
      // Checks again that the stage is still the one the timer was armed for before failing the
      // transfer.
      if (mutableState.value.stage != stage) return@launch
      Log.w(TAG, "Transfer stage timed out: ${stage::class.java.simpleName}")
      repository.stop()
      sessionStarted = false
      reduce(TransferEvent.TransferFailed(TransferFailure.TIMED_OUT))
    }
  }

  public override fun onCleared() {
    stageTimeout?.cancel()
    // The repository is stopped only while a session is active.
    if (mutableState.value.stage.isActiveSession()) repository.stop()
    super.onCleared()
  }
}

/**
 * Marks the stages between starting and finishing a session; used by the start guard and by
 * onCleared.
 */
internal fun TransferStage.isActiveSession(): Boolean {
  return this == TransferStage.Preparing ||
    this == TransferStage.Searching ||
    this == TransferStage.Connecting ||
    this is TransferStage.VerifyCode ||
    this == TransferStage.WaitingForOtherDevice ||
    this is TransferStage.Transferring ||
    this == TransferStage.Finalizing
}

/**
 * Declared on the companion so callers can reach it through the preflight's type; the result
 * depends only on Build.VERSION.SDK_INT.
 */
internal fun AndroidTransferPreflight.Companion.permissionNameToDomain(): TransferPermission {
  return TransferPreflightPolicy.requiredPermission(Build.VERSION.SDK_INT)
}
