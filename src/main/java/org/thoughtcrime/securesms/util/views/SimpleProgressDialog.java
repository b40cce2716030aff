package org.thoughtcrime.securesms.util.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import org.thoughtcrime.securesms.R;

/**
 * A small modal dialog with a spinner, for work the user waits on (stands in for the missing host
 * class). {@link #showDelayed} shows it only if the work takes longer than a delay and then keeps
 * it up for a minimum time, so it does not flash.
 */
public final class SimpleProgressDialog {

  private SimpleProgressDialog() {}

  @MainThread
  public static @NonNull AlertDialog show(@NonNull Context context) {
    AlertDialog dialog = new AlertDialog.Builder(context)
        .setView(R.layout.progress_dialog_host)
        .setCancelable(false)
        .create();
    dialog.show();
    dialog.getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.progress_dialog_size_host),
                                 context.getResources().getDimensionPixelSize(R.dimen.progress_dialog_size_host));
    return dialog;
  }

  @MainThread
  public static @NonNull DismissibleDialog showDelayed(@NonNull Context context) {
    return showDelayed(context, 300, 1000);
  }

  /** Shows the dialog after {@code delayMs}, and once shown keeps it at least {@code minimumShowTimeMs}. */
  @MainThread
  public static @NonNull DismissibleDialog showDelayed(@NonNull Context context, int delayMs, int minimumShowTimeMs) {
    return new DismissibleDialog(context, delayMs, minimumShowTimeMs);
  }

  public static final class DismissibleDialog {
    private final Handler  handler = new Handler(Looper.getMainLooper());
    private final Runnable showRunnable;
    private final int      minimumShowTimeMs;

    private AlertDialog dialog;
    private long        shownAt;

    private DismissibleDialog(@NonNull Context context, int delayMs, int minimumShowTimeMs) {
      this.minimumShowTimeMs = minimumShowTimeMs;
      this.showRunnable      = () -> {
        dialog  = SimpleProgressDialog.show(context);
        shownAt = SystemClock.uptimeMillis();
      };
      handler.postDelayed(showRunnable, delayMs);
    }

    /** Drops the dialog: at once if it is not shown yet, else once its minimum time is over. */
    @MainThread
    public void dismiss() {
      handler.removeCallbacks(showRunnable);
      if (dialog == null) return;
      AlertDialog shown = dialog;
      dialog = null;
      long remaining = minimumShowTimeMs - (SystemClock.uptimeMillis() - shownAt);
      if (remaining > 0) {
        handler.postDelayed(shown::dismiss, remaining);
      } else {
        shown.dismiss();
      }
    }
  }
}
