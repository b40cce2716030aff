package org.signal.devicetransfer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Tells whether this device can run a Wi-Fi Direct (Wi-Fi P2P) transfer.
 */
public final class WifiDirect {

  public enum AvailableStatus {
    FEATURE_NOT_AVAILABLE,
    WIFI_MANAGER_NOT_AVAILABLE,
    REQUIRED_PERMISSION_NOT_GRANTED,
    WIFI_DIRECT_NOT_AVAILABLE,
    AVAILABLE
  }

  private WifiDirect() {}

  public static @NonNull AvailableStatus getAvailability(@NonNull Context context) {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
      return AvailableStatus.FEATURE_NOT_AVAILABLE;
    }

    if (ContextCompat.getSystemService(context, WifiManager.class) == null) {
      return AvailableStatus.WIFI_MANAGER_NOT_AVAILABLE;
    }

    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.NEARBY_WIFI_DEVICES
                                                    : Manifest.permission.ACCESS_FINE_LOCATION;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
      return AvailableStatus.REQUIRED_PERMISSION_NOT_GRANTED;
    }

    if (ContextCompat.getSystemService(context, WifiP2pManager.class) == null) {
      return AvailableStatus.WIFI_DIRECT_NOT_AVAILABLE;
    }

    return AvailableStatus.AVAILABLE;
  }
}
