package org.signal.core.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs a task in the background and hands its result to the main thread (stands in for the
 * missing host library class).
 */
public final class SimpleTask {

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private SimpleTask() {}

  /** Runs the background task on {@link SignalExecutors#BOUNDED}. */
  public static <E> void run(@NonNull BackgroundTask<E> backgroundTask, @NonNull ForegroundTask<E> foregroundTask) {
    run(SignalExecutors.BOUNDED, backgroundTask, foregroundTask);
  }

  public static <E> void run(@NonNull Executor executor, @NonNull BackgroundTask<E> backgroundTask, @NonNull ForegroundTask<E> foregroundTask) {
    executor.execute(() -> {
      final E result = backgroundTask.run();
      MAIN.post(() -> foregroundTask.run(result));
    });
  }

  public interface BackgroundTask<E> {
    E run();
  }

  public interface ForegroundTask<E> {
    void run(E result);
  }
}
