package org.thoughtcrime.securesms.jobmanager.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * Met while the device has a network connection (stands in for the missing host class). Jobs name
 * it by {@link #KEY} in their parameters.
 */
public final class NetworkConstraint {

  public static final String KEY = "NetworkConstraint";

  private NetworkConstraint() {}

  public static boolean isMet(@NonNull Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return false;
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
}
