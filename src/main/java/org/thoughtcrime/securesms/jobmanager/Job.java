package org.thoughtcrime.securesms.jobmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A unit of background work run by the {@link JobManager} (stands in for the missing host class).
 * A job is stored with its {@link Parameters} and the {@link Data} of {@link #serialize()}, and is
 * made again after a restart by the {@link Factory} registered under {@link #getFactoryKey()}.
 */
public abstract class Job {

  private final Parameters parameters;

  private int              runAttempt;
  private volatile boolean canceled;

  protected Context context;

  public Job(@NonNull Parameters parameters) {
    this.parameters = parameters;
  }

  public final @NonNull String getId() {
    return parameters.getId();
  }

  public final @NonNull Parameters getParameters() {
    return parameters;
  }

  public final int getRunAttempt() {
    return runAttempt;
  }

  final void setRunAttempt(int runAttempt) {
    this.runAttempt = runAttempt;
  }

  final void setContext(@NonNull Context context) {
    this.context = context;
  }

  /** Set when the job was canceled; a running job should check it and stop. */
  public final boolean isCanceled() {
    return canceled;
  }

  final void cancel() {
    this.canceled = true;
  }

  /** Runs the job once. */
  @WorkerThread
  public abstract @NonNull Result run();

  /** The values the factory needs to make this job again. */
  public abstract @NonNull Data serialize();

  public abstract @NonNull String getFactoryKey();

  /** Called once when the job failed for good, ran out of time or was canceled. */
  @WorkerThread
  public abstract void onFailure();

  public interface Factory<T extends Job> {
    @NonNull T create(@NonNull Parameters parameters, @NonNull Data data);
  }

  /** Outcome of one run. */
  public static final class Result {
    enum Kind { SUCCESS, RETRY, FAILURE }

    private static final Result SUCCESS = new Result(Kind.SUCCESS);
    private static final Result RETRY   = new Result(Kind.RETRY);

    final Kind kind;
    final long backoffMs;

    private Result(@NonNull Kind kind) {
      this(kind, 0);
    }

    private Result(@NonNull Kind kind, long backoffMs) {
      this.kind      = kind;
      this.backoffMs = backoffMs;
    }

    public static @NonNull Result success() {
      return SUCCESS;
    }

    public static @NonNull Result retry() {
      return RETRY;
    }

    /** Retry after backoffMs; 0 or less leaves the manager's own backoff. */
    public static @NonNull Result retry(long backoffMs) {
      return new Result(Kind.RETRY, backoffMs);
    }

    private static final Result FAILURE = new Result(Kind.FAILURE);

    public static @NonNull Result failure() {
      return FAILURE;
    }
  }

  public static final class Parameters {

    public static final long IMMORTAL  = -1;
    public static final int  UNLIMITED = -1;

    private final String       id;
    private final long         createTime;
    private final long         lifespan;
    private final int          maxAttempts;
    private final String       queue;
    private final List<String> constraintKeys;

    private Parameters(@NonNull String id, long createTime, long lifespan, int maxAttempts, @Nullable String queue, @NonNull List<String> constraintKeys) {
      this.id             = id;
      this.createTime     = createTime;
      this.lifespan       = lifespan;
      this.maxAttempts    = maxAttempts;
      this.queue          = queue;
      this.constraintKeys = Collections.unmodifiableList(constraintKeys);
    }

    @NonNull String getId() {
      return id;
    }

    long getCreateTime() {
      return createTime;
    }

    long getLifespan() {
      return lifespan;
    }

    int getMaxAttempts() {
      return maxAttempts;
    }

    @Nullable String getQueue() {
      return queue;
    }

    @NonNull List<String> getConstraintKeys() {
      return constraintKeys;
    }

    public static final class Builder {
      private final String       id;
      private long               createTime     = System.currentTimeMillis();
      private long               lifespan       = IMMORTAL;
      private int                maxAttempts    = 1;
      private String             queue          = null;
      private final List<String> constraintKeys = new ArrayList<>();

      public Builder() {
        this(UUID.randomUUID().toString());
      }

      Builder(@NonNull String id) {
        this.id = id;
      }

      /** How long, from creation, the job may still run; {@link #IMMORTAL} for no limit. */
      public @NonNull Builder setLifespan(long lifespan) {
        this.lifespan = lifespan;
        return this;
      }

      /** How many runs the job gets in all; {@link #UNLIMITED} for no limit. */
      public @NonNull Builder setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
        return this;
      }

      /** Jobs of one queue run one at a time, in the order they were added. */
      public @NonNull Builder setQueue(@Nullable String queue) {
        this.queue = queue;
        return this;
      }

      /** A constraint that must be met before each run, by its key (e.g. NetworkConstraint). */
      public @NonNull Builder addConstraint(@NonNull String constraintKey) {
        constraintKeys.add(constraintKey);
        return this;
      }

      @NonNull Builder setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
      }

      public @NonNull Parameters build() {
        return new Parameters(id, createTime, lifespan, maxAttempts, queue, new ArrayList<>(constraintKeys));
      }
    }
  }
}
