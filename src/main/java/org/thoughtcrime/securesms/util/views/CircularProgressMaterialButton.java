/*
 * Wraps a MaterialButton and an indeterminate spinner in a FrameLayout. The spinner is added last,
 * so it draws on top, centred over the button. Whether the button is spinning depends only on the
 * spinner's visibility: setSpinning squeezes the label to zero width and blocks clicks, and
 * cancelSpinning restores both. Label, colour, enabled and click calls go to the inner button
 * rather than to the frame.
 */
package org.thoughtcrime.securesms.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import org.thoughtcrime.securesms.util.ViewUtil;

/**
 * A button that can turn into a spinner while its action runs (stands in for the missing host
 * view): {@link #setSpinning()} hides the label and shows the spinner, {@link #cancelSpinning()}
 * brings the label back. Clicks, the enabled state, the label and its colours go to the button.
 */
public class CircularProgressMaterialButton extends FrameLayout {

  private final MaterialButton            button;
  private final CircularProgressIndicator progress;

  public CircularProgressMaterialButton(@NonNull Context context) {
    this(context, null);
  }

  public CircularProgressMaterialButton(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    button = new MaterialButton(context);
    button.setAllCaps(false);
    progress = new CircularProgressIndicator(context);
    progress.setIndeterminate(true);
    // The size is 24 dp converted with this context's density, for example 72 px at density 3.
    progress.setIndicatorSize(ViewUtil.dpToPx(context, 24));
    progress.setVisibility(View.GONE);
    addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  public @Nullable CharSequence getLabel() {
    return button.getText();
  }

  public void setLabel(@Nullable CharSequence label) {
    button.setText(label);
  }

  public void setTextColor(@ColorInt int color) {
    button.setTextColor(color);
  }

  @Override
  public void setBackgroundColor(@ColorInt int color) {
    button.setBackgroundTintList(ColorStateList.valueOf(color));
  }

  public boolean isSpinning() {
    return progress.getVisibility() == View.VISIBLE;
  }

  public void setSpinning() {
    // Scaling the text to zero hides it but leaves the label set, so getLabel still returns it
    // during the spin.
    button.setTextScaleX(0f);
    button.setClickable(false);
    // The colour is read each time spinning starts, so a colour set through setTextColor since the
    // last spin is picked up.
    progress.setIndicatorColor(button.getCurrentTextColor());
    progress.setVisibility(View.VISIBLE);
  }

  public void cancelSpinning() {
    button.setTextScaleX(1f);
    // This makes the button clickable even if it was unclickable before spinning started.
    button.setClickable(true);
    progress.setVisibility(View.GONE);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Both views change so that the inner button, which is the view that receives clicks, follows
    // the wrapper's enabled state.
    button.setEnabled(enabled);
  }

  @Override
  public void setOnClickListener(@Nullable OnClickListener listener) {
    button.setOnClickListener(listener);
  }
}
