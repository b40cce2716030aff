package org.signal.devicetransfer;

import androidx.annotation.NonNull;

/**
 * The state of the device-to-device transfer service, posted (sticky) on the default EventBus each
 * time it changes. {@link #getAuthenticationCode()} is set only in VERIFICATION_REQUIRED.
 */
public final class TransferStatus {

  public enum TransferMode {
    READY,
    STARTING_UP,
    DISCOVERY,
    NETWORK_CONNECTED,
    VERIFICATION_REQUIRED,
    SERVICE_CONNECTED,
    UNAVAILABLE,
    FAILED,
    SERVICE_DISCONNECTED,
    SHUTDOWN
  }

  private final TransferMode transferMode;
  private final int          authenticationCode;

  TransferStatus(@NonNull TransferMode transferMode, int authenticationCode) {
    this.transferMode       = transferMode;
    this.authenticationCode = authenticationCode;
  }

  public @NonNull TransferMode getTransferMode() {
    return transferMode;
  }

  public int getAuthenticationCode() {
    return authenticationCode;
  }

  @Override
  public @NonNull String toString() {
    return "TransferStatus{" + transferMode + "}";
  }
}
