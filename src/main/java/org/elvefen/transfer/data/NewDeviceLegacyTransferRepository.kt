package org.elvefen.transfer.data

import android.app.PendingIntent
import android.content.Context

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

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

  override val events: Flow<TransferEvent> = callbackFlow {
    val subscriber = object {
      // Because this subscription is sticky, the last posted TransferStatus arrives right after
      // registering, so a late collector still sees the current mode.
      @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
      fun onTransferStatus(status: TransferStatus) {
        // trySend never blocks the main-thread callback. If the channel buffer is full, the event
        // is dropped.
        status.toDomainEvent()?.let { trySend(it) }
      }

      @Subscribe(threadMode = ThreadMode.MAIN)
      fun onServerStatus(status: NewDeviceServerTask.Status) {
        trySend(status.toDomainEvent())
      }
    }

    EventBus.getDefault().register(subscriber)

    // Unregistering when collection stops keeps EventBus from delivering into a closed channel.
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

    DeviceToDeviceTransferService.startServer(appContext, NewDeviceServerTask(), notificationData, pendingIntent)
  }

  override fun verifyCode(matches: Boolean) {
    DeviceToDeviceTransferService.setAuthenticationCodeVerified(appContext, matches)
  }

  override fun stop(clearStickyStatus: Boolean) {
    DeviceToDeviceTransferService.stop(appContext)
    // Removing the sticky TransferStatus keeps the next collector from replaying the last mode of
    // this session.
    if (clearStickyStatus) {
      EventBus.getDefault().removeStickyEvent(TransferStatus::class.java)
    }
  }
}
