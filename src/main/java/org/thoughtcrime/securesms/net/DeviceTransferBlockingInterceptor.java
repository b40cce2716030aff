package org.thoughtcrime.securesms.net;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails every network call while the old device is sending its data to a new one, so the account
 * isn't changed on the server behind the transfer's back.
 */
public final class DeviceTransferBlockingInterceptor implements Interceptor {

  private static final DeviceTransferBlockingInterceptor INSTANCE = new DeviceTransferBlockingInterceptor();

  private volatile boolean blockNetworking = false;

  public static @NonNull DeviceTransferBlockingInterceptor getInstance() {
    return INSTANCE;
  }

  private DeviceTransferBlockingInterceptor() {}

  @Override
  public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
    if (blockNetworking) {
      throw new IOException("Network blocked by device transfer");
    }
    return chain.proceed(chain.request());
  }

  public void blockNetwork() {
    blockNetworking = true;
  }

  public void unblockNetwork() {
    blockNetworking = false;
  }
}
