package org.thoughtcrime.securesms.gcm;

import android.content.Context;

import androidx.annotation.NonNull;

import org.signal.core.util.logging.Log;

import java.util.Optional;

/**
 * Push (FCM) token access. This build carries no Firebase Cloud Messaging library, so no push
 * token can be had: {@link #getToken} reports none, as it does on a device without FCM, and the
 * account then fetches its messages without push.
 */
public final class FcmUtil {

  private static final String TAG = Log.tag(FcmUtil.class);

  private FcmUtil() {}

  /** The device's FCM token, or empty when push is unavailable. */
  public static @NonNull Optional<String> getToken(@NonNull Context context) {
    Log.i(TAG, "FCM is not available in this build; no push token.");
    return Optional.empty();
  }
}
