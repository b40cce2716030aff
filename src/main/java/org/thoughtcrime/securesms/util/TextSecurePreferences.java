package org.thoughtcrime.securesms.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The host's older preferences, kept in the app's default SharedPreferences file (stands in for the
 * missing host class).
 */
public final class TextSecurePreferences {

  private static final String MESSENGER_ACCESS_PREF            = "pref_messenger_access";
  private static final String SCREEN_SECURITY_PREF             = "pref_screen_security";
  private static final String UNIVERSAL_UNIDENTIFIED_ACCESS    = "pref_universal_unidentified_access";
  private static final String DEVICE_TRANSFER_PREF             = "pref_device_transfer";

  /** Whether others may start chats with this account; stored by ordinal. */
  public enum MessengerAccessValues {
    Enabled,
    Disabled
  }

  private TextSecurePreferences() {}

  public static int getMessengerAccess(@NonNull Context context) {
    return prefs(context).getInt(MESSENGER_ACCESS_PREF, MessengerAccessValues.Enabled.ordinal());
  }

  public static boolean isScreenSecurityEnabled(@NonNull Context context) {
    return prefs(context).getBoolean(SCREEN_SECURITY_PREF, false);
  }

  public static boolean isUniversalUnidentifiedAccess(@NonNull Context context) {
    return prefs(context).getBoolean(UNIVERSAL_UNIDENTIFIED_ACCESS, false);
  }

  /** Set while this device receives an account from another device. */
  public static void setDeviceTransfer(@NonNull Context context, boolean value) {
    prefs(context).edit().putBoolean(DEVICE_TRANSFER_PREF, value).apply();
  }

  private static SharedPreferences prefs(@NonNull Context context) {
    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }
}
