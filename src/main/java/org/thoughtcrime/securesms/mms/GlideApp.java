package org.thoughtcrime.securesms.mms;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The app's Glide entry point, in the form Glide's annotation processor generates it (stands in
 * for the missing generated class): each {@code with} returns the {@link GlideRequests} that
 * Glide makes through {@link com.bumptech.glide.GeneratedRequestManagerFactory}.
 */
public final class GlideApp {

  private GlideApp() {}

  public static @NonNull GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static @NonNull GlideRequests with(@NonNull Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static @NonNull GlideRequests with(@NonNull FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static @NonNull GlideRequests with(@NonNull Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  public static @NonNull GlideRequests with(@NonNull View view) {
    return (GlideRequests) Glide.with(view);
  }
}
