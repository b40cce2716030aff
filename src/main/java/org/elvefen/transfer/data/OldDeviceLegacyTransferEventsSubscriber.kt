/*
 * Turns device-transfer EventBus callbacks into TransferEvents on a coroutine channel. The
 * repository registers one instance per flow collector; callbacks run on the main thread and use
 * trySend, which never suspends, so events sent after the channel closes are dropped.
 */
package org.elvefen.transfer.data

import kotlinx.coroutines.channels.ProducerScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.elvefen.transfer.domain.TransferEvent
import org.elvefen.transfer.domain.TransferProgress
import org.signal.devicetransfer.TransferStatus
import org.thoughtcrime.securesms.devicetransfer.olddevice.OldDeviceClientTask

internal class OldDeviceLegacyTransferEventsSubscriber(
  private val scope: ProducerScope<TransferEvent>,
  private val repository: OldDeviceLegacyTransferRepository
) {
  /**
   * Sticky, so the last posted status arrives as soon as the subscriber registers.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  fun onTransferStatus(status: TransferStatus) {
    status.toOldDeviceDomainEvent()?.let { scope.trySend(it) }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onClientStatus(status: OldDeviceClientTask.Status) {
    if (status.isDone) {
      repository.completed = true
      scope.trySend(TransferEvent.TransferCompleted)
    } else {
      // A completion percentage of 42.0 becomes 0.42; values above 100 clamp to 1.
      scope.trySend(
        TransferEvent.ProgressChanged(
          TransferProgress(
            status.messageCount,
            status.estimatedMessageCount,
            // The percentage is only meaningful once an estimate is known.
            status.completionPercentage
              .takeIf { status.estimatedMessageCount > 0 }
              ?.let { (it / 100.0).toFloat().coerceIn(0f, 1f) }
          )
        )
      )
    }
  }
}
