/*
 * Implements LegacyTransferRepository on top of DeviceToDeviceTransferService and EventBus.
 * Commands are static calls into the service. Status comes back as EventBus posts of
 * TransferStatus and NewDeviceServerTask.Status, which the events flow converts to domain
 * TransferEvents. Each collector of events registers its own subscriber and unregisters it when
 * collection ends, while stop can clear the sticky status that a later collector would otherwise
 * replay.
 */
package org.elvefen.transfer.data

import android.app.PendingIntent
import android.content.Context

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import org.elvefen.transfer.domain.TransferFailure
import org.elvefen.transfer.domain.TransferProgress
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.elvefen.transfer.domain.TransferEvent
import org.signal.devicetransfer.DeviceToDeviceTransferService
import org.signal.devicetransfer.TransferStatus
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.devicetransfer.newdevice.NewDeviceServerTask

class NewDeviceLegacyTransferRepository(context: Context) : LegacyTransferRepository {
  private val appContext = context.applicationContext

  /**
   * Cold flow: each collection creates and registers a new subscriber. Because the TransferStatus
   * subscription is sticky, a new collector gets the last posted status at once. trySend keeps the
   * main-thread EventBus callbacks from suspending.
   */
  override val events: Flow<TransferEvent> = callbackFlow {
    val subscriber = object {
      @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
      fun onTransferStatus(status: TransferStatus) {
        // The mapping's result type is nullable, and only non-null events are sent.
        status.toDomainEvent()?.let { trySend(it) }
      }

      @Subscribe(threadMode = ThreadMode.MAIN)
      fun onServerStatus(status: NewDeviceServerTask.Status) {
        trySend(status.toDomainEvent())
      }
    }

    EventBus.getDefault().register(subscriber)

    // Keeps the flow open until the collector cancels, then unregisters so the subscriber is not
    // left on the bus.
    awaitClose {
      EventBus.getDefault().unregister(subscriber)
    }
  }

  override fun start(pendingIntent: PendingIntent?) {
    val notificationData = DeviceToDeviceTransferService.TransferNotificationData(
      625420,
      "backups_v2",
      R.drawable.ic_signal_backup
    )

    // Each start runs a new NewDeviceServerTask.
    DeviceToDeviceTransferService.startServer(appContext, NewDeviceServerTask(), notificationData, pendingIntent)
  }

  /**
   * Passes on the user's answer on whether the displayed authentication codes match.
   */
  override fun verifyCode(matches: Boolean) {
    DeviceToDeviceTransferService.setAuthenticationCodeVerified(appContext, matches)
  }

  override fun stop(clearStickyStatus: Boolean) {
    DeviceToDeviceTransferService.stop(appContext)
    // Removing the sticky TransferStatus stops a later collector from replaying this session's
    // last status; passing false keeps it.
    if (clearStickyStatus) {
      EventBus.getDefault().removeStickyEvent(TransferStatus::class.java)
    }
  }
}

internal fun TransferStatus.toDomainEvent(): TransferEvent? {
  // READY and STARTING_UP both map to Starting. SERVICE_DISCONNECTED maps to CONNECTION_LOST,
  // while FAILED, UNAVAILABLE and SHUTDOWN all map to CONNECTION_FAILED.
  return when (transferMode) {
    TransferStatus.TransferMode.READY,
    TransferStatus.TransferMode.STARTING_UP -> TransferEvent.Starting
    TransferStatus.TransferMode.DISCOVERY -> TransferEvent.DiscoveryStarted
    TransferStatus.TransferMode.NETWORK_CONNECTED -> TransferEvent.NetworkConnected
    TransferStatus.TransferMode.VERIFICATION_REQUIRED -> TransferEvent.VerificationRequired(authenticationCode)
    TransferStatus.TransferMode.SERVICE_CONNECTED -> TransferEvent.ServiceConnected
    TransferStatus.TransferMode.SERVICE_DISCONNECTED -> TransferEvent.TransferFailed(TransferFailure.CONNECTION_LOST)
    TransferStatus.TransferMode.FAILED,
    TransferStatus.TransferMode.UNAVAILABLE,
    TransferStatus.TransferMode.SHUTDOWN -> TransferEvent.TransferFailed(TransferFailure.CONNECTION_FAILED)
  }
}

internal fun NewDeviceServerTask.Status.toDomainEvent(): TransferEvent {
  return when (state) {
    NewDeviceServerTask.Status.State.IN_PROGRESS -> {
      // fraction is null when the estimated count is 0. Otherwise the percentage is scaled and
      // clamped, e.g. 45 becomes 0.45 and 130 becomes 1.0.
      TransferEvent.ProgressChanged(
        TransferProgress(
          completedItems = messageCount,
          estimatedItems = estimatedMessageCount,
          fraction = completionPercentage
            .takeIf { estimatedMessageCount > 0L }
            ?.let { (it / 100.0).toFloat().coerceIn(0f, 1f) }
        )
      )
    }
    NewDeviceServerTask.Status.State.FINALIZING -> TransferEvent.FinalizationStarted
    NewDeviceServerTask.Status.State.SUCCESS -> TransferEvent.TransferCompleted
    NewDeviceServerTask.Status.State.FAILURE_VERSION_DOWNGRADE -> {
      TransferEvent.TransferFailed(TransferFailure.VERSION_DOWNGRADE)
    }
    // An unknown server failure is reported as a failed restore.
    NewDeviceServerTask.Status.State.FAILURE_UNKNOWN -> TransferEvent.TransferFailed(TransferFailure.RESTORE_FAILED)
  }
}
