/*
 * Runs the old-device side of a device-to-device transfer and exposes its progress as a Flow.
 * start launches the transfer service client, verifyCode tells it whether the codes matched, and
 * stop shuts it down. Meanwhile each collector of events gets its own EventBus subscriber, which
 * maps service callbacks to domain events until collection ends. The completed flag is written by
 * that subscriber and reset by start, and it decides whether stop unblocks the network.
 */
package org.elvefen.transfer.data

import android.app.PendingIntent
import android.content.Context
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.greenrobot.eventbus.EventBus
import org.elvefen.transfer.domain.TransferEvent
import org.elvefen.transfer.domain.TransferFailure
import org.signal.devicetransfer.DeviceToDeviceTransferService
import org.signal.devicetransfer.TransferStatus
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.devicetransfer.olddevice.OldDeviceClientTask
import org.thoughtcrime.securesms.net.DeviceTransferBlockingInterceptor

internal class OldDeviceLegacyTransferRepository(context: Context) : LegacyTransferRepository {
  private val appContext = context.applicationContext

  // Set once the old device reports the transfer as done; the network then stays blocked on stop.
  internal var completed = false

  /**
   * Cold flow: a sticky TransferStatus replays to each new collector on registration, and
   * cancelling collection unregisters the subscriber through awaitClose.
   */
  override val events: Flow<TransferEvent> = callbackFlow {
    val subscriber = OldDeviceLegacyTransferEventsSubscriber(this, this@OldDeviceLegacyTransferRepository)
    EventBus.getDefault().register(subscriber)
    awaitClose { EventBus.getDefault().unregister(subscriber) }
  }

  override fun start(pendingIntent: PendingIntent?) {
    // Cleared so that a previous finished run does not keep the network blocked after this run
    // stops.
    completed = false
    // Jobs queued under this queue name are cancelled before the client starts.
    ApplicationDependencies.getJobManager().cancelAllInQueue("__LOCAL_BACKUP__")
    val data = DeviceToDeviceTransferService.TransferNotificationData(
      625420,
      "backups_v2",
      R.drawable.ic_signal_backup,
    )
    DeviceToDeviceTransferService.startClient(appContext, OldDeviceClientTask(), data, pendingIntent)
  }

  override fun verifyCode(matches: Boolean) {
    DeviceToDeviceTransferService.setAuthenticationCodeVerified(appContext, matches)
  }

  override fun stop(clearStickyStatus: Boolean) {
    DeviceToDeviceTransferService.stop(appContext)
    if (!completed) {
      DeviceTransferBlockingInterceptor.getInstance().unblockNetwork()
    }
    if (clearStickyStatus) {
      // Dropping the sticky status keeps later collectors from replaying the last state of a
      // finished run.
      EventBus.getDefault().removeStickyEvent(TransferStatus::class.java)
    }
  }
}

internal fun TransferStatus.toOldDeviceDomainEvent(): TransferEvent {
  return when (transferMode) {
    TransferStatus.TransferMode.READY, TransferStatus.TransferMode.STARTING_UP -> TransferEvent.Starting
    TransferStatus.TransferMode.DISCOVERY -> TransferEvent.DiscoveryStarted
    TransferStatus.TransferMode.NETWORK_CONNECTED -> TransferEvent.NetworkConnected
    TransferStatus.TransferMode.VERIFICATION_REQUIRED -> TransferEvent.VerificationRequired(authenticationCode)
    TransferStatus.TransferMode.SERVICE_CONNECTED -> TransferEvent.ServiceConnected
    // Failure, unavailability and shutdown all surface as CONNECTION_FAILED; only a dropped
    // service connection maps to CONNECTION_LOST.
    TransferStatus.TransferMode.FAILED,
    TransferStatus.TransferMode.UNAVAILABLE,
    TransferStatus.TransferMode.SHUTDOWN -> TransferEvent.TransferFailed(TransferFailure.CONNECTION_FAILED)
    TransferStatus.TransferMode.SERVICE_DISCONNECTED -> TransferEvent.TransferFailed(TransferFailure.CONNECTION_LOST)
  }
}
