package com.q1.sdk.internal.tasks;

/**
 * Signals to a {@link Task} that its work should be cancelled.
 */
public class CancellationToken {
  /**
   * Volatile because the token is cancelled on one thread and checked on whichever thread runs the
   * work.
   */
  private volatile boolean cancellationRequested;

  public CancellationToken() {
  }

  /**
   * Requests cancellation. Work that has not started yet will not run; work already running is not
   * interrupted.
   */
  public void cancel() {
    cancellationRequested = true;
  }

  /**
   * @return {@code true} if cancellation was requested, {@code false} otherwise.
   */
  public boolean isCancellationRequested() {
    return cancellationRequested;
  }
}
