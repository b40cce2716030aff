/*
 * Runs a permission request as a chain of builder steps. It can skip the request when everything
 * is already granted, or explain it in a dialog first. Each system request gets a fresh request
 * code, and its callbacks are kept under that code in a shared map. When the activity or fragment
 * forwards the result to onRequestPermissionsResult, the entry is removed and the granted, denied
 * or permanent-denial path runs. A code not found in the map is ignored.
 */
package org.thoughtcrime.securesms.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.thoughtcrime.securesms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions (stands in for the missing host class):
 * {@code Permissions.with(activity or fragment).request(...).ifNecessary().withRationaleDialog(...)
 * .withPermanentDenialDialog(...).onAllGranted(...).onAnyDenied(...).execute()}. The activity or
 * fragment passes its results to {@link #onRequestPermissionsResult}.
 */
public final class Permissions {

  /**
   * Shared by every builder and read when results arrive, so each access locks the map itself.
   */
  private static final Map<Integer, PermissionsRequest> OUTSTANDING = new HashMap<>();
  /**
   * Codes are masked to 16 bits when taken: the first is 0x4000 (16384), and after 0xC000 more
   * requests the mask wraps them back to 0.
   */
  private static final AtomicInteger                    NEXT_CODE   = new AtomicInteger(0x4000);

  private Permissions() {}

  public static @NonNull PermissionsBuilder with(@NonNull Activity activity) {
    return new PermissionsBuilder(activity, null);
  }

  public static @NonNull PermissionsBuilder with(@NonNull Fragment fragment) {
    return new PermissionsBuilder(null, fragment);
  }

  public static void onRequestPermissionsResult(@NonNull Fragment fragment, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Uses the fragment's activity, since the rationale check below needs an Activity.
    onRequestPermissionsResult(fragment.requireActivity(), requestCode, permissions, grantResults);
  }

  public static void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    PermissionsRequest request;
    synchronized (OUTSTANDING) {
      // Removing the entry means a result for the same code is handled only once.
      request = OUTSTANDING.remove(requestCode);
    }
    if (request == null) return;

    // An empty permissions array counts as not granted, so the denied path runs.
    boolean allGranted        = permissions.length > 0;
    boolean permanentlyDenied = false;
    for (int i = 0; i < permissions.length; i++) {
      // A missing entry in grantResults counts as a denial. A denied permission for which
      // shouldShowRequestPermissionRationale returns false marks the whole request as permanently
      // denied.
      if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        allGranted = false;
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
          permanentlyDenied = true;
        }
      }
    }

    if (allGranted) {
      request.onAllGranted();
    } else if (permanentlyDenied && request.permanentDenialMessage != null) {
      showPermanentDenialDialog(activity, request);
    } else {
      request.onAnyDenied();
    }
  }

  private static void showPermanentDenialDialog(@NonNull Activity activity, @NonNull PermissionsRequest request) {
    // Both buttons dismiss the dialog, so its dismiss listener runs the denied callback whichever
    // is chosen; for the positive button this happens after the settings screen is opened.
    new AlertDialog.Builder(activity)
        .setTitle(R.string.Permissions_permission_required)
        .setMessage(request.permanentDenialMessage)
        .setPositiveButton(R.string.Permissions_settings, (dialog, which) -> {
          // Opens this app's page in the system settings, where the user can grant the permission
          // by hand.
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
          activity.startActivity(intent);
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener(dialog -> request.onAnyDenied())
        .show();
  }

  private static final class PermissionsRequest {
    private final Runnable allGranted;
    private final Runnable anyDenied;
    private final String   permanentDenialMessage;

    PermissionsRequest(@Nullable Runnable allGranted, @Nullable Runnable anyDenied, @Nullable String permanentDenialMessage) {
      this.allGranted             = allGranted;
      this.anyDenied              = anyDenied;
      this.permanentDenialMessage = permanentDenialMessage;
    }

    void onAllGranted() {
      if (allGranted != null) allGranted.run();
    }

    void onAnyDenied() {
      if (anyDenied != null) anyDenied.run();
    }
  }

  public static final class PermissionsBuilder {
    private final Activity activity;
    private final Fragment fragment;

    /**
     * Until the matching builder step sets them, there are no permissions, no dialogs and no
     * callbacks.
     */
    private String[] permissions        = new String[0];
    private boolean  ifNecessary;
    private String   rationaleMessage;
    private int[]    rationaleHeaders   = new int[0];
    private String   permanentDenialMessage;
    private Runnable allGranted;
    private Runnable anyDenied;

    private PermissionsBuilder(@Nullable Activity activity, @Nullable Fragment fragment) {
      this.activity = activity;
      this.fragment = fragment;
    }

    public @NonNull PermissionsBuilder request(@NonNull String... permissions) {
      this.permissions = permissions;
      return this;
    }

    /** Skip the request when every permission is already granted. */
    public @NonNull PermissionsBuilder ifNecessary() {
      this.ifNecessary = true;
      return this;
    }

    /** Explain the request in a dialog first, with this message and header icons. */
    public @NonNull PermissionsBuilder withRationaleDialog(@NonNull String message, @DrawableRes int... headers) {
      this.rationaleMessage = message;
      this.rationaleHeaders = headers;
      return this;
    }

    /** When a permission is denied for good, say this and offer the app's settings. */
    public @NonNull PermissionsBuilder withPermanentDenialDialog(@NonNull String message) {
      this.permanentDenialMessage = message;
      return this;
    }

    public @NonNull PermissionsBuilder onAllGranted(@NonNull Runnable allGranted) {
      this.allGranted = allGranted;
      return this;
    }

    public @NonNull PermissionsBuilder onAnyDenied(@NonNull Runnable anyDenied) {
      this.anyDenied = anyDenied;
      return this;
    }

    public void execute() {
      // Exactly one of activity and fragment is set, by the two with overloads.
      Context context = activity != null ? activity : fragment.requireContext();
      // With ifNecessary and nothing missing, the granted callback runs at once with no dialog; an
      // empty permission list counts as all granted here.
      if (ifNecessary && allGranted(context)) {
        if (allGranted != null) allGranted.run();
        return;
      }

      if (rationaleMessage != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setMessage(rationaleMessage)
            .setPositiveButton(R.string.Permissions_continue, (dialog, which) -> request())
            .setNegativeButton(R.string.Permissions_not_now, (dialog, which) -> {
              if (anyDenied != null) anyDenied.run();
            });
        // Only the first header icon is used.
        if (rationaleHeaders.length > 0) builder.setIcon(rationaleHeaders[0]);
        AlertDialog dialog = builder.create();
        dialog.show();
      } else {
        request();
      }
    }

    private boolean allGranted(@NonNull Context context) {
      for (String permission : permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
      }
      return true;
    }

    @SuppressWarnings("deprecation")
    private void request() {
      // Each call takes the next code, and the callbacks are stored before the system is asked, so
      // the result finds them.
      int requestCode = NEXT_CODE.getAndIncrement() & 0xFFFF;
      synchronized (OUTSTANDING) {
        OUTSTANDING.put(requestCode, new PermissionsRequest(allGranted, anyDenied, permanentDenialMessage));
      }
      List<String> needed = new ArrayList<>();
      for (String permission : permissions) needed.add(permission);
      // A fragment's request goes through the fragment, so the fragment's own
      // onRequestPermissionsResult receives the result.
      if (fragment != null) {
        fragment.requestPermissions(needed.toArray(new String[0]), requestCode);
      } else {
        ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), requestCode);
      }
    }
  }
}
