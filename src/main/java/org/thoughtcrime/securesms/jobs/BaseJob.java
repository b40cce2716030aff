package org.thoughtcrime.securesms.jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.signal.core.util.logging.Log;
import org.thoughtcrime.securesms.jobmanager.Job;

/**
 * The usual base of the host's jobs (stands in for the missing host class): {@link #onRun()} does
 * the work, any exception ends the run, and {@link #onShouldRetry(Exception)} decides whether the
 * job gets another attempt.
 */
public abstract class BaseJob extends Job {

  private static final String TAG = Log.tag(BaseJob.class);

  public BaseJob(@NonNull Parameters parameters) {
    super(parameters);
  }

  @Override
  public @NonNull Result run() {
    try {
      onRun();
      return Result.success();
    } catch (Exception e) {
      if (onShouldRetry(e)) {
        log(TAG, "Encountered a retryable exception: " + e);
        return Result.retry(getNextRunAttemptBackoff(getRunAttempt() + 1, e));
      } else {
        warn(TAG, "Encountered a failing exception.", e);
        return Result.failure();
      }
    }
  }

  protected abstract void onRun() throws Exception;

  protected abstract boolean onShouldRetry(@NonNull Exception e);

  /** The wait before the next attempt after a retryable exception; 0 leaves the manager's backoff. */
  protected long getNextRunAttemptBackoff(int pastAttemptCount, @NonNull Exception exception) {
    return 0;
  }

  protected void log(@NonNull String tag, @NonNull String message) {
    Log.i(tag, "[" + getId() + "] " + message);
  }

  protected void warn(@NonNull String tag, @NonNull String message) {
    warn(tag, message, null);
  }

  protected void warn(@NonNull String tag, @NonNull String message, @Nullable Throwable t) {
    Log.w(tag, "[" + getId() + "] " + message, t);
  }
}
