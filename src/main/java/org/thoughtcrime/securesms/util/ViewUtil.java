package org.thoughtcrime.securesms.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import org.thoughtcrime.securesms.util.views.Stub;

/** View helpers: dp to pixels, the soft keyboard, view stubs (stands in for the missing host class). */
public final class ViewUtil {

  private ViewUtil() {}

  public static int dpToPx(int dp) {
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public static int dpToPx(@NonNull Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /** Focuses the view and shows the keyboard for it once it is laid out and has the focus. */
  public static void focusAndShowKeyboard(@NonNull View view) {
    view.requestFocus();
    view.post(() -> {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    });
  }

  public static void hideKeyboard(@NonNull Context context, @NonNull View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static <T extends View> Stub<T> findStubById(@NonNull View parent, @IdRes int resId) {
    return new Stub<>((ViewStub) parent.findViewById(resId));
  }
}
