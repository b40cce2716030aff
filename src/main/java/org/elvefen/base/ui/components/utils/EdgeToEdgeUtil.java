/*
 * Switches a screen between edge-to-edge drawing and the layout where the system bars take their
 * own space, and acts only on API 35 and above. The enable paths turn off decor fitting, make both
 * bars transparent, choose bar icon contrast from the theme, and add an insets listener that pads
 * a view by the system-bar insets. The disable path reverses each of these steps. The Activity and
 * View methods check the SDK level themselves, but the Window overloads do not, so their callers
 * must check it first.
 */
package org.elvefen.base.ui.components.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class EdgeToEdgeUtil {
  private EdgeToEdgeUtil() {}

  /* ══════════════════════════════════════════════════════════════════════════════
     ACTIVITY INTEGRATION
     ══════════════════════════════════════════════════════════════════════════════
     systemBars inset + padding on android.R.id.content root view.
     Safe no-op below API 35.
     ══════════════════════════════════════════════════════════════════════════════ */

  /**
   * Lets the activity draw behind transparent system bars and sets default
   * systemBars padding via ViewCompat listener on android.R.id.content.
   */
  public static void apply(@NonNull Activity activity) {
    // Below API 35 the window and content view are left exactly as they were.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    try {
      Window window = activity.getWindow();
      // Returns before any change if there is no window or decor view, so a half-applied state
      // cannot occur here.
      if (window == null || window.getDecorView() == null) return;
      
      // Without this the decor view keeps the bars out of the layout, and content would never
      // extend beneath them.
      WindowCompat.setDecorFitsSystemWindows(window, false);
      WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
      // A light theme asks for light bar appearance, which gives dark icons that show against
      // light content under the transparent bars.
      boolean isLightTheme = isLightTheme(activity);
      controller.setAppearanceLightStatusBars(isLightTheme);
      controller.setAppearanceLightNavigationBars(isLightTheme);
      
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);

      View content = activity.findViewById(android.R.id.content);
      if (content != null) {
        // Overwrites any padding the content view had: with a 24px status bar and a 48px
        // navigation bar, padding becomes (0, 24, 0, 48). The insets are returned unconsumed so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
          return insets;
        });
      }
    } catch (Exception ignored) {}
  }

  /**
   * Apply inset padding to any root view (fragments, dialogs, custom views).
   * Safe no-op below API 35.
   */
  public static void applyInsets(@NonNull View root) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    try {
      // Replaces any insets listener already set on root and overwrites its own padding on every
      // insets pass.
      ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    } catch (Exception ignored) {}
  }

  /* ══════════════════════ Window-level variants ═══════════════════════ */

  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  public static void apply(@NonNull Window window,
      @NonNull View rootView,
      boolean isLightTheme) {
    // Unlike apply(Activity), this overload has no SDK check and no try/catch, and it builds the
    // controller from rootView rather than the decor view.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(window, rootView);
    c.setAppearanceLightStatusBars(isLightTheme);
    c.setAppearanceLightNavigationBars(isLightTheme);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
  }

  /**
   * Restore legacy behavior: system bars occupy their own space (status + nav
   * bars sit outside the content area). Call when a screen should NOT go edge-to-edge.
   */
  public static void disable(@NonNull Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    View root = activity.findViewById(android.R.id.content);
    // Only acts when the content view exists, and it reads the theme the same way apply(Activity)
    // does.
    if (root != null) disable(activity.getWindow(), root, isLightTheme(activity));
  }

  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  public static void disable(@NonNull Window window,
      @NonNull View rootView,
      boolean isLightTheme) {
    // Gives the bars back their own space, so content no longer needs padding to avoid them.
    WindowCompat.setDecorFitsSystemWindows(window, true);
    WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(window, rootView);
    // The bars are painted black below, so light icons are kept whatever the theme.
    c.setAppearanceLightStatusBars(false);
    c.setAppearanceLightNavigationBars(false);
    window.setStatusBarColor(Color.BLACK);
    window.setNavigationBarColor(Color.BLACK);
    // Removing the listener stops later insets passes from padding the view again. The padding is
    // zeroed because the last padding the listener applied would otherwise remain.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
    rootView.setPadding(0, 0, 0, 0);
  }

  private static boolean isLightTheme(@NonNull Activity activity) {
    // Only the night bits of uiMode are tested, so any value other than UI_MODE_NIGHT_YES,
    // including undefined, counts as light.
    return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        != Configuration.UI_MODE_NIGHT_YES;
  }
}
