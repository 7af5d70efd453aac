package com.q1.sdk.internal.tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Executors used by {@link Task}: an I/O executor, a scheduled executor and an executor that runs
 * work inline on the calling thread until the nesting on that thread gets too deep.
 */
@SuppressWarnings("WeakerAccess")
final class TaskExecutors {
  /**
   * Created when the class loads, so every caller shares the same three executors.
   */
  private static final TaskExecutors INSTANCE = new TaskExecutors();

  private final ExecutorService ioExecutor;
  private final ScheduledExecutorService scheduledExecutor;
  private final Executor callerExecutor;

  private TaskExecutors() {
    // Off Android a cached pool is used, which adds threads without bound while work keeps
    // arriving.
    ioExecutor = isAndroid() ? ExecutorProvider.newIoExecutor() : Executors.newCachedThreadPool();

    // A single thread runs scheduled work one item at a time, so a slow item delays the ones
    // behind it.
    scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    // Runs work inline on the calling thread, moving to the I/O executor once nesting gets too deep.
    callerExecutor = new DepthLimitedExecutor();
  }

  /**
   * @return the ExecutorService for I/O work
   */
  public static ExecutorService getIoExecutor() {
    return INSTANCE.ioExecutor;
  }

  /**
   * @return the ScheduledExecutorService to schedule work
   */
  static ScheduledExecutorService getScheduledExecutor() {
    return INSTANCE.scheduledExecutor;
  }

  /**
   * @return the Executor that runs work on the calling thread
   */
  static Executor getCallerExecutor() {
    return INSTANCE.callerExecutor;
  }

  private static boolean isAndroid() {
    String name = System.getProperty("java.runtime.name");
    // Lowercasing with Locale.US keeps the match independent of the device locale. A missing
    // property counts as not Android.
    return name == null ? false : name.toLowerCase(Locale.US).contains("android");
  }

  /**
   * An Executor that limits how many nested executions are allowed on each thread. This avoids a
   * stack overflow when running long chains of continuations with the caller executor.
   */
  private static class DepthLimitedExecutor implements Executor {
    // Number of allowed nested executions per thread.
    private static final int MAX_DEPTH = 15;

    /**
     * The count is per thread, so nesting on one thread never affects the limit on another.
     */
    private ThreadLocal<Integer> depth;

    public DepthLimitedExecutor() {
      this.depth = new ThreadLocal<>();
    }

    private int incrementDepth() {
      Integer val = depth.get();
      if (val == null) {
        val = 0;
      }
      val++;
      depth.set(val);
      return val;
    }

    private int decrementDepth() {
      Integer val = depth.get();
      if (val == null) {
        val = 0;
      }
      val--;
      // Removing at zero leaves no entry behind on long-lived pool threads.
      if (val == 0) {
        depth.remove();
      } else {
        depth.set(val);
      }
      return val;
    }

    @Override
    public void execute(final Runnable command) {
      final int currentDepth = incrementDepth();
      try {
        // Depths 1 to 15 run inline. The 16th nested call and deeper go to the I/O executor, which
        // starts the chain again on a fresh stack.
        if (currentDepth <= MAX_DEPTH) {
          command.run();
        } else {
          // Prevent StackOverflowError by moving to another thread.
          getIoExecutor().execute(command);
        }
      } finally {
        // This runs even if the command throws, so the count stays balanced.
        decrementDepth();
      }
    }
  }
}
