package com.q1.sdk.internal.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates the thread pools used by {@link Task}.
 */
final class ExecutorProvider {
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final long KEEP_ALIVE_TIME = 1L;

  /**
   * Shared by every caller. Idle threads time out, so it holds no threads while unused.
   */
  private static final Executor BACKGROUND = newIoExecutor();

  private ExecutorProvider() {
  }

  /**
   * @return the shared Executor for background work
   */
  static Executor getBackgroundExecutor() {
    return BACKGROUND;
  }

  /**
   * Creates a new pool for I/O work. The queue is unbounded, so the pool never grows past the core
   * size and work beyond it waits in the queue.
   */
  static ExecutorService newIoExecutor() {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
        KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }
}
