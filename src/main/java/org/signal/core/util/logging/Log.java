/*
 * Thin wrapper over android.util.Log: tag() cuts a class's simple name to 23 characters, and most
 * level methods pass the message through String.valueOf, so a null message is logged as the text
 * "null" rather than handed to Android as null.
 */
package org.signal.core.util.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The host's logger (stands in for the missing host library class): tags are built from class
 * names and every line goes to Android's log.
 */
public final class Log {

  /**
   * Tags longer than this are cut rather than rejected.
   */
  private static final int MAX_TAG_LENGTH = 23;

  private Log() {}

  public static @NonNull String tag(@NonNull Class<?> clazz) {
    // getSimpleName is empty for anonymous classes, so such a class gets an empty tag.
    String simpleName = clazz.getSimpleName();
    if (simpleName.length() > MAX_TAG_LENGTH) {
      // For example, a 30-character class name keeps only its first 23 characters.
      return simpleName.substring(0, MAX_TAG_LENGTH);
    }
    return simpleName;
  }

  public static void d(@NonNull String tag, @Nullable String message) {
    android.util.Log.d(tag, String.valueOf(message));
  }

  public static void d(@NonNull String tag, @Nullable String message, @Nullable Throwable t) {
    android.util.Log.d(tag, String.valueOf(message), t);
  }

  public static void i(@NonNull String tag, @Nullable String message) {
    android.util.Log.i(tag, String.valueOf(message));
  }

  public static void i(@NonNull String tag, @Nullable String message, @Nullable Throwable t) {
    android.util.Log.i(tag, String.valueOf(message), t);
  }

  public static void w(@NonNull String tag, @Nullable String message) {
    android.util.Log.w(tag, String.valueOf(message));
  }

  public static void w(@NonNull String tag, @Nullable Throwable t) {
    // Uses Android's message-less overload, so only the throwable is logged.
    android.util.Log.w(tag, t);
  }

  public static void w(@NonNull String tag, @Nullable String message, @Nullable Throwable t) {
    android.util.Log.w(tag, String.valueOf(message), t);
  }

  public static void e(@NonNull String tag, @Nullable String message) {
    android.util.Log.e(tag, String.valueOf(message));
  }

  public static void e(@NonNull String tag, @Nullable Throwable t) {
    // Unlike the other overloads, this one hands Android a real null as the message instead of the
    // string "null".
    android.util.Log.e(tag, null, t);
  }

  public static void e(@NonNull String tag, @Nullable String message, @Nullable Throwable t) {
    android.util.Log.e(tag, String.valueOf(message), t);
  }
}
