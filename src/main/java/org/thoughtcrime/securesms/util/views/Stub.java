package org.thoughtcrime.securesms.util.views;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;

/** A {@link ViewStub} that is inflated on the first {@link #get()} (stands in for the missing host class). */
public class Stub<T extends View> {

  private ViewStub viewStub;
  private T        view;

  public Stub(@NonNull ViewStub viewStub) {
    this.viewStub = viewStub;
  }

  @SuppressWarnings("unchecked")
  public @NonNull T get() {
    if (view == null) {
      view     = (T) viewStub.inflate();
      viewStub = null;
    }
    return view;
  }

  /** True once the stub was inflated. */
  public boolean resolved() {
    return view != null;
  }
}
