/*
 * Feeds every touch first to a tap detector and then to a scale detector, and only after that to
 * the children. A pinch updates the shared scale, clamped between 1 and MAX_SCALE, and applies it
 * to each child as scaleX and scaleY around the pinch focus. An up or cancel event animates every
 * child back to 1 and lets the parent intercept touches again.
 */
package org.thoughtcrime.securesms.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Frame of a feed media item. Pinching zooms its content while the fingers stay down, and the
 * content springs back when they lift. Single and double taps are reported to the
 * {@link GestureListener}; the touches still reach the children.
 */
public class ZoomableFrameLayout extends FrameLayout {

  /**
   * Upper bound of a pinch; the lower bound of 1 in onScale keeps the content from shrinking below
   * its own size.
   */
  private static final float MAX_SCALE      = 4f;
  /**
   * Length of the spring-back animation, in milliseconds.
   */
  private static final long  RESET_DURATION = 200;

  public interface GestureListener {
    void onSingleTap();
    void onDoubleTap(MotionEvent e);
  }

  private final GestureDetector      tapDetector;
  private final ScaleGestureDetector scaleDetector;

  private @Nullable GestureListener gestureListener;
  private float                     scale = 1f;

  public ZoomableFrameLayout(@NonNull Context context) {
    this(context, null);
  }

  public ZoomableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZoomableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(@NonNull MotionEvent e) {
        // Claiming the down event lets the GestureDetector go on to report taps for the rest of
        // the gesture.
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        if (gestureListener != null) gestureListener.onSingleTap();
        return true;
      }

      @Override
      public boolean onDoubleTap(@NonNull MotionEvent e) {
        if (gestureListener != null) gestureListener.onDoubleTap(e);
        return true;
      }
    });

    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        // The list around must not scroll while the content is pinched.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }

      @Override
      public boolean onScale(@NonNull ScaleGestureDetector detector) {
        // The factor multiplies the current scale and is then clamped: 3 × 1.5 = 4.5 becomes 4,
        // and 1 × 0.8 becomes 1.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
        applyScale(detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
  }

  public void setGestureListener(@Nullable GestureListener listener) {
    this.gestureListener = listener;
  }

  public @Nullable GestureListener getGestureListener() {
    return gestureListener;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    tapDetector.onTouchEvent(event);
    scaleDetector.onTouchEvent(event);

    int action = event.getActionMasked();
    // The reset runs on the up or cancel event itself, before the children receive it.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      resetScale();
    }

    boolean handled = super.dispatchTouchEvent(event);
    // Consumes the gesture so that the taps and the pinch see all of it.
    return handled || action == MotionEvent.ACTION_DOWN || scale > 1f;
  }

  private void applyScale(float focusX, float focusY) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // The focus is in this layout's coordinates and the pivot is in the child's, so the child's
      // offset is subtracted: a focus x of 300 over a child at left 20 gives a pivot of 280.
      child.setPivotX(focusX - child.getLeft());
      child.setPivotY(focusY - child.getTop());
      child.setScaleX(scale);
      child.setScaleY(scale);
    }
  }

  private void resetScale() {
    // Nothing to undo when the content isn't zoomed, so an ordinary tap starts no animation.
    if (scale == 1f) return;
    scale = 1f;
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).animate().scaleX(1f).scaleY(1f).setDuration(RESET_DURATION).start();
    }
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
  }
}
