package com.q1.sdk.internal.tasks;

/**
 * Passed to {@link Task.UnobservedExceptionHandler} for an error that no one looked at.
 */
public class UnobservedTaskException extends RuntimeException {
  public UnobservedTaskException(Throwable cause) {
    super(cause);
  }
}
