package org.thoughtcrime.securesms.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class PlayServicesUtil {

  public enum PlayServicesStatus {
    SUCCESS,
    MISSING,
    NEEDS_UPDATE,
    TRANSIENT_ERROR
  }

  private PlayServicesUtil() {}

  public static PlayServicesStatus getPlayServicesStatus(Context context) {
    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

    switch (result) {
      case ConnectionResult.SUCCESS:
        return PlayServicesStatus.SUCCESS;
      case ConnectionResult.SERVICE_MISSING:
      case ConnectionResult.SERVICE_DISABLED:
      case ConnectionResult.SERVICE_INVALID:
      case ConnectionResult.API_UNAVAILABLE:
        return PlayServicesStatus.MISSING;
      case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
      case ConnectionResult.SERVICE_UPDATING:
        return PlayServicesStatus.NEEDS_UPDATE;
      default:
        return PlayServicesStatus.TRANSIENT_ERROR;
    }
  }
}
