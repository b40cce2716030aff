/*
 * Persists and runs background jobs. add writes a row through JobStorage and, once beginJobLoop
 * has started the manager, hands the job to enqueue. enqueue schedules it on the runner pool,
 * either at once or when it reaches the head of its queue. runJob checks cancel, lifespan and
 * constraints, calls Job.run, and then removes the job, retries it with a pause, or fails it
 * through finishFailed, which deletes the row and calls onFailure at most once. The queue, running
 * and finished sets are guarded by the manager's lock, and JobStorage synchronizes on itself. The
 * constructor must come first, and beginJobLoop loads the rows left by earlier runs.
 */
package org.thoughtcrime.securesms.jobmanager;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.signal.core.util.logging.Log;
import org.thoughtcrime.securesms.jobmanager.impl.NetworkConstraint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's background jobs (stands in for the missing host class).
 *
 * <p>{@link #add(Job)} stores the job (its parameters and {@link Job#serialize()} data, in the
 * SQLite database {@link #DATABASE_NAME}) and runs it on a background thread. Jobs of one queue run
 * one at a time, in order; jobs without a queue run side by side. A job waits while one of its
 * constraints is unmet, gets up to its maximum number of attempts (with a growing pause between
 * them) within its lifespan, and is removed once it succeeded or failed for good, in which case
 * {@link Job#onFailure()} runs. {@link #beginJobLoop()} makes the jobs still stored from an earlier
 * run again, through the {@link Job.Factory} registered under their factory key, and runs them.
 */
public class JobManager {

  private static final String TAG = Log.tag(JobManager.class);

  public static final String DATABASE_NAME = "signal-jobmanager.db";

  /**
   * Unmet constraints are polled: the job is rescheduled every 5 seconds until they hold, and
   * waiting costs no attempt.
   */
  private static final long CONSTRAINT_RECHECK_MS = 5_000;
  /**
   * Upper limit of the default pause between retries; see backoff.
   */
  private static final long MAX_BACKOFF_MS        = 60_000;

  private final Application                    application;
  private final Map<String, Job.Factory<?>>    factories;
  private final JobStorage                     storage;
  private final ScheduledExecutorService       executor;

  /** Jobs waiting per queue; the head of a queue is the one that runs (or waits to run). */
  private final Map<String, ArrayDeque<Job>> queues      = new HashMap<>();
  /**
   * Jobs without a queue; they do not wait on each other and are only tracked so that remove can
   * drop them.
   */
  private final Set<Job>                     unqueued    = new HashSet<>();
  /**
   * Jobs currently inside Job.run. cancelAllInQueue leaves these in their queue, and runJob fails
   * them once run returns.
   */
  private final Set<Job>                     running     = new HashSet<>();
  /**
   * Jobs already failed. Membership makes runJob and finishFailed ignore a job that reaches them a
   * second time, and the weak keys let failed jobs be garbage-collected.
   */
  private final Set<Job>                     finished    = Collections.newSetFromMap(new WeakHashMap<>());

  /**
   * Set by beginJobLoop. Until then add only stores jobs, and the loop picks them up from storage.
   */
  private boolean started;

  public JobManager(@NonNull Application application, @NonNull Map<String, Job.Factory<?>> factories) {
    this.application = application;
    this.factories   = new HashMap<>(factories);
    this.storage     = new JobStorage(application);
    // Four daemon threads run both the jobs and the delayed reschedules. Queues keep two jobs of
    // one queue from running at the same time, while unqueued jobs share the threads freely.
    this.executor    = Executors.newScheduledThreadPool(4, r -> {
      Thread thread = new Thread(r, "signal-job-runner");
      thread.setDaemon(true);
      return thread;
    });
  }

  /** Makes the jobs stored by an earlier run again and starts them. Called once. */
  public synchronized void beginJobLoop() {
    if (started) return;
    started = true;

    // Rows arrive in seq order, so jobs of one queue re-enter their deque in the order they were
    // first added.
    for (JobStorage.Row row : storage.getAll()) {
      Job.Factory<?> factory = factories.get(row.factoryKey);
      if (factory == null) {
        Log.w(TAG, "No factory for stored job " + row.factoryKey + ", dropping it.");
        storage.delete(row.parameters.getId());
        continue;
      }
      try {
        Job job = factory.create(row.parameters, Data.deserialize(row.data));
        // Restores the stored attempt count, so a job that was retrying before the restart does
        // not get its full number of attempts again.
        job.setRunAttempt(row.runAttempt);
        enqueue(job);
      } catch (RuntimeException e) {
        Log.w(TAG, "Could not make stored job " + row.factoryKey + " again, dropping it.", e);
        storage.delete(row.parameters.getId());
      }
    }
  }

  /** Stores the job and runs it in the background. */
  public void add(@NonNull Job job) {
    synchronized (this) {
      // The row is written first, so a job added before beginJobLoop is found by its getAll; after
      // the start the job also goes straight to enqueue.
      storage.insert(job);
      if (started) enqueue(job);
    }
  }

  /** Cancels every job of the queue: waiting ones fail at once, a running one is told to stop. */
  public void cancelAllInQueue(@NonNull String queue) {
    // Jobs to fail are collected under the lock and failed outside it, because finishFailed calls
    // onFailure and touches the database.
    List<Job> failed = new ArrayList<>();
    synchronized (this) {
      ArrayDeque<Job> jobs = queues.get(queue);
      if (jobs == null) return;
      for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
        Job job = it.next();
        job.cancel();
        // A running job keeps its place at the head; runJob sees the cancel after run returns,
        // fails the job and starts the next one.
        if (!running.contains(job)) {
          it.remove();
          failed.add(job);
        }
      }
      if (jobs.isEmpty()) queues.remove(queue);
    }
    for (Job job : failed) {
      // Each failure is handled on a runner thread rather than on the caller's thread.
      executor.execute(() -> finishFailed(job));
    }
  }

  /** True when no job of these queues waits or runs. */
  public synchronized boolean areQueuesEmpty(@NonNull Set<String> queueKeys) {
    for (String queue : queueKeys) {
      ArrayDeque<Job> jobs = queues.get(queue);
      // A queue with no jobs has no map entry, because remove and cancelAllInQueue drop empty
      // deques.
      if (jobs != null && !jobs.isEmpty()) return false;
    }
    return true;
  }

  /** Stops the runner threads; jobs still stored run again on the next start. */
  public void shutdown() {
    // shutdownNow interrupts running jobs and drops pending schedules; their rows stay stored and
    // are loaded again by the next beginJobLoop.
    executor.shutdownNow();
    storage.close();
  }

  /**
   * Callers hold the manager's lock (add and beginJobLoop).
   */
  private void enqueue(@NonNull Job job) {
    job.setContext(application);
    String queue = job.getParameters().getQueue();
    if (queue == null) {
      unqueued.add(job);
      schedule(job, 0);
    } else {
      ArrayDeque<Job> jobs = queues.get(queue);
      if (jobs == null) {
        jobs = new ArrayDeque<>();
        queues.put(queue, jobs);
      }
      jobs.add(job);
      // Only a job that becomes the head is scheduled; later jobs wait until remove schedules
      // them. For example, adding A and then B to "q" runs A at once and B once A is removed.
      if (jobs.size() == 1) schedule(job, 0);
    }
  }

  private void schedule(@NonNull Job job, long delayMs) {
    executor.schedule(() -> runJob(job), delayMs, TimeUnit.MILLISECONDS);
  }

  private void runJob(@NonNull Job job) {
    synchronized (this) {
      // A job failed by cancelAllInQueue may still have a schedule pending from before; this check
      // keeps it from running again.
      if (finished.contains(job)) return;
    }

    if (job.isCanceled()) {
      remove(job);
      finishFailed(job);
      return;
    }

    // Expiry is checked on every run, retries included.
    if (isExpired(job)) {
      Log.i(TAG, "Job " + job.getFactoryKey() + " outlived its lifespan.");
      remove(job);
      finishFailed(job);
      return;
    }

    if (!constraintsMet(job)) {
      // The job keeps its attempt count and its queue position, so a head that is waiting here
      // holds back the rest of its queue.
      schedule(job, CONSTRAINT_RECHECK_MS);
      return;
    }

    boolean canceled;
    // Checked again under the lock, because cancelAllInQueue decides whether to take a job out of
    // its queue by whether it is in running; this makes the check and the add one step with
    // respect to that decision.
    synchronized (this) {
      canceled = job.isCanceled();
      if (!canceled) running.add(job);
    }

    if (canceled) {
      remove(job);
      finishFailed(job);
      return;
    }

    Job.Result result;
    try {
      result = job.run();
    } catch (RuntimeException e) {
      Log.e(TAG, "Job " + job.getFactoryKey() + " threw.", e);
      // An exception thrown from run counts as a failure for good, never as a retry.
      result = Job.Result.failure();
    }

    synchronized (this) {
      running.remove(job);
    }

    // With max 3, the runs at attempts 0 and 1 may retry (1 < 3, 2 < 3); after the third run
    // attempt is 3, which is not below 3, so the job fails after 3 runs in all.
    int attempt = job.getRunAttempt() + 1;
    int max     = job.getParameters().getMaxAttempts();

    // A cancel that arrived during run overrides whatever result run returned.
    if (job.isCanceled()) {
      remove(job);
      finishFailed(job);
    } else if (result.kind == Job.Result.Kind.SUCCESS) {
      remove(job);
      // A job that succeeded is removed along with its row, and onFailure is not called.
      storage.delete(job.getId());
    } else if (result.kind == Job.Result.Kind.RETRY && (max == Job.Parameters.UNLIMITED || attempt < max)) {
      job.setRunAttempt(attempt);
      storage.updateRunAttempt(job.getId(), attempt);
      // A pause given by the job takes precedence over backoff(attempt); meanwhile the job stays
      // at the head of its queue.
      schedule(job, result.backoffMs > 0 ? result.backoffMs : backoff(attempt));
    } else {
      remove(job);
      finishFailed(job);
    }
  }

  private void finishFailed(@NonNull Job job) {
    synchronized (this) {
      // The first caller deletes the row and calls onFailure; any later call for the same job
      // returns here.
      if (!finished.add(job)) return;
    }
    storage.delete(job.getId());
    try {
      job.onFailure();
    } catch (RuntimeException e) {
      // An exception from onFailure is only logged, since the row is already gone.
      Log.w(TAG, "onFailure of " + job.getFactoryKey() + " threw.", e);
    }
  }

  /** Takes a finished job out of its queue and starts the next one of that queue. */
  private synchronized void remove(@NonNull Job job) {
    // The next job is scheduled only when the removed job was the head, which keeps one job per
    // queue active. For example, with queue [A, B, C], removing A schedules B, while removing B
    // while A is still active schedules nothing.
    String queue = job.getParameters().getQueue();
    if (queue == null) {
      unqueued.remove(job);
      return;
    }
    ArrayDeque<Job> jobs = queues.get(queue);
    if (jobs == null) return;
    boolean wasHead = jobs.peek() == job;
    jobs.remove(job);
    if (jobs.isEmpty()) {
      queues.remove(queue);
    } else if (wasHead) {
      schedule(jobs.peek(), 0);
    }
  }

  private static boolean isExpired(@NonNull Job job) {
    long lifespan = job.getParameters().getLifespan();
    // For example, a job created at time 10 000 with lifespan 5 000 may run until 15 000 and
    // counts as expired after that.
    return lifespan != Job.Parameters.IMMORTAL && System.currentTimeMillis() > job.getParameters().getCreateTime() + lifespan;
  }

  private boolean constraintsMet(@NonNull Job job) {
    for (String key : job.getParameters().getConstraintKeys()) {
      // Only NetworkConstraint's key is checked; any other key counts as met.
      if (NetworkConstraint.KEY.equals(key) && !NetworkConstraint.isMet(application)) {
        return false;
      }
    }
    return true;
  }

  private static long backoff(int attempt) {
    // The pause doubles per attempt: attempt 1 gives 2 s, then 4 s and 8 s, until attempt 6 (64 s)
    // is capped at 60 s. Capping the shift at 16 keeps the shifted value far below long overflow.
    return Math.min(MAX_BACKOFF_MS, 1000L << Math.min(attempt, 16));
  }

  /** The stored jobs: one row per job, removed when it is done. */
  private static final class JobStorage extends SQLiteOpenHelper {

    private static final String TABLE = "job";

    JobStorage(@NonNull Context context) {
      // Schema version 1; onUpgrade does nothing.
      super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // job_id identifies a row, and seq records the insertion order that getAll restores after a
      // restart.
      db.execSQL("CREATE TABLE " + TABLE + " (" +
                 "job_id TEXT PRIMARY KEY, " +
                 "factory_key TEXT NOT NULL, " +
                 "queue_key TEXT, " +
                 "create_time INTEGER NOT NULL, " +
                 "lifespan INTEGER NOT NULL, " +
                 "max_attempts INTEGER NOT NULL, " +
                 "constraints TEXT NOT NULL, " +
                 "run_attempt INTEGER NOT NULL DEFAULT 0, " +
                 "data TEXT NOT NULL, " +
                 "seq INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void insert(@NonNull Job job) {
      Job.Parameters parameters = job.getParameters();
      ContentValues  values     = new ContentValues();
      values.put("job_id", parameters.getId());
      values.put("factory_key", job.getFactoryKey());
      values.put("queue_key", parameters.getQueue());
      values.put("create_time", parameters.getCreateTime());
      values.put("lifespan", parameters.getLifespan());
      values.put("max_attempts", parameters.getMaxAttempts());
      values.put("constraints", new JSONArray(parameters.getConstraintKeys()).toString());
      values.put("run_attempt", job.getRunAttempt());
      values.put("data", job.serialize().serialize());
      // The next seq is the current maximum plus 1. Both the read and the insert happen under this
      // helper's lock, so two inserts through it cannot get the same number.
      values.put("seq", DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(seq), 0) + 1 FROM " + TABLE, null));
      // CONFLICT_REPLACE means that storing a job whose id already exists replaces its row, with a
      // new seq.
      getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void updateRunAttempt(@NonNull String id, int runAttempt) {
      ContentValues values = new ContentValues();
      values.put("run_attempt", runAttempt);
      getWritableDatabase().update(TABLE, values, "job_id = ?", new String[] { id });
    }

    synchronized void delete(@NonNull String id) {
      getWritableDatabase().delete(TABLE, "job_id = ?", new String[] { id });
    }

    synchronized @NonNull List<Row> getAll() {
      List<Row> rows = new ArrayList<>();
      try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "seq ASC")) {
        while (cursor.moveToNext()) {
          // Rebuilt with the stored id and create time, so the lifespan still counts from the
          // job's first creation.
          Job.Parameters.Builder builder = new Job.Parameters.Builder(cursor.getString(cursor.getColumnIndexOrThrow("job_id")))
              .setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("create_time")))
              .setLifespan(cursor.getLong(cursor.getColumnIndexOrThrow("lifespan")))
              .setMaxAttempts(cursor.getInt(cursor.getColumnIndexOrThrow("max_attempts")))
              .setQueue(cursor.getString(cursor.getColumnIndexOrThrow("queue_key")));
          for (String key : readConstraints(cursor.getString(cursor.getColumnIndexOrThrow("constraints")))) {
            builder.addConstraint(key);
          }
          rows.add(new Row(cursor.getString(cursor.getColumnIndexOrThrow("factory_key")),
                           builder.build(),
                           cursor.getString(cursor.getColumnIndexOrThrow("data")),
                           cursor.getInt(cursor.getColumnIndexOrThrow("run_attempt"))));
        }
      }
      return rows;
    }

    private static @NonNull Collection<String> readConstraints(@Nullable String json) {
      List<String> keys = new ArrayList<>();
      // A null column gives no constraints; for malformed JSON, the keys read before the error are
      // kept.
      if (json == null) return keys;
      try {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) keys.add(array.getString(i));
      } catch (JSONException e) {
        Log.w(TAG, "Malformed constraints of a stored job.", e);
      }
      return keys;
    }

    /**
     * One stored job, as read back before its factory makes it again.
     */
    static final class Row {
      final String         factoryKey;
      final Job.Parameters parameters;
      final String         data;
      final int            runAttempt;

      Row(String factoryKey, Job.Parameters parameters, String data, int runAttempt) {
        this.factoryKey = factoryKey;
        this.parameters = parameters;
        this.data       = data;
        this.runAttempt = runAttempt;
      }
    }
  }
}
