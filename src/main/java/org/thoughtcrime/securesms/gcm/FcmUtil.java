package org.thoughtcrime.securesms.gcm;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.signal.core.util.logging.Log;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

/**
 * Push (FCM) token access. Without a set-up FirebaseApp no push token can be had: {@link #getToken} reports none, as it does on a device without FCM, and
 * the account then fetches its messages without push.
 */
public final class FcmUtil {

  private static final String TAG = Log.tag(FcmUtil.class);

  private FcmUtil() {}

  /** The device's FCM token, or empty when push is unavailable. Blocks; not on the main thread. */
  public static @NonNull Optional<String> getToken(@NonNull Context context) {
    if (FirebaseApp.getApps(context).isEmpty()) {
      Log.i(TAG, "No FirebaseApp is set up; no push token.");
      return Optional.empty();
    }
    try {
      String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
      return Optional.ofNullable(TextUtils.isEmpty(token) ? null : token);
    } catch (ExecutionException | InterruptedException e) {
      Log.w(TAG, "Failed to get the token.", e);
      return Optional.empty();
    }
  }
}
