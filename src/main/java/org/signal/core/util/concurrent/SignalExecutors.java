/*
 * Builds three process-wide executors once, when the class loads: two fixed-size pools whose idle
 * threads expire after a minute, and one single-thread executor. Every thread comes from a factory
 * that names it with a base name plus a counter and marks it daemon, so these threads never keep
 * the JVM alive on their own.
 */
package org.signal.core.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's shared background executors (stands in for the missing host library class):
 * BOUNDED for CPU work, BOUNDED_IO for disk and network work, SERIAL for work that must run in order.
 */
public final class SignalExecutors {

  /**
   * Sizes the pool to available processors minus one, clamped to between 2 and 4: 8 cores give 4,
   * 3 cores give 2, and 1 core gives 2.
   */
  public static final ExecutorService BOUNDED    = newBounded("signal-bounded", Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)));
  public static final ExecutorService BOUNDED_IO = newBounded("signal-io-bounded", 32);
  public static final ExecutorService SERIAL     = Executors.newSingleThreadExecutor(new NumberedThreadFactory("signal-serial"));

  private SignalExecutors() {}

  private static ExecutorService newBounded(String name, int threads) {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(), new NumberedThreadFactory(name));
    // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past
    // its size and extra tasks wait; this line lets even core threads exit after a minute idle.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private static final class NumberedThreadFactory implements ThreadFactory {
    private final String        baseName;
    private final AtomicInteger counter = new AtomicInteger();

    NumberedThreadFactory(String baseName) {
      this.baseName = baseName;
    }

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, baseName + "-" + counter.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  }
}
