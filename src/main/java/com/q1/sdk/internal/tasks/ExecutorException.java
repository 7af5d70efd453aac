package com.q1.sdk.internal.tasks;

/**
 * Wraps an exception thrown by an Executor when it refuses to run a task's work.
 */
public class ExecutorException extends RuntimeException {
  public ExecutorException(Exception e) {
    super("An exception was thrown by an Executor", e);
  }
}
