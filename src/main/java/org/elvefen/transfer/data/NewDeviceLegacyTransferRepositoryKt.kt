package org.elvefen.transfer.data

import org.elvefen.transfer.domain.TransferEvent
import org.elvefen.transfer.domain.TransferFailure
import org.elvefen.transfer.domain.TransferProgress
import org.signal.devicetransfer.TransferStatus
import org.thoughtcrime.securesms.devicetransfer.newdevice.NewDeviceServerTask

/**
 * READY and STARTING_UP both become Starting. SERVICE_DISCONNECTED is reported as CONNECTION_LOST,
 * and FAILED, UNAVAILABLE and SHUTDOWN all become CONNECTION_FAILED.
 */
internal fun TransferStatus.toDomainEvent(): TransferEvent? {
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
      // The fraction is null unless estimatedMessageCount is above zero. It is
      // completionPercentage divided by 100 and clamped to 0..1, so 42.5 gives 0.425 and 130 gives
      // 1.0.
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
    // FAILURE_UNKNOWN is reported to the domain as RESTORE_FAILED.
    NewDeviceServerTask.Status.State.FAILURE_UNKNOWN -> TransferEvent.TransferFailed(TransferFailure.RESTORE_FAILED)
  }
}
