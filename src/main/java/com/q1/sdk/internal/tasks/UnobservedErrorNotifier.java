package com.q1.sdk.internal.tasks;

/**
 * Reports a faulted {@link Task}'s error to the unobserved exception handler when the task is
 * garbage-collected without anyone having looked at the error.
 */
class UnobservedErrorNotifier {
  /**
   * Set to null once the error is observed, after which finalize reports nothing.
   */
  private Task<?> task;

  public UnobservedErrorNotifier(Task<?> task) {
    this.task = task;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      Task<?> faultedTask = this.task;
      if (faultedTask != null) {
        Task.UnobservedExceptionHandler ueh = Task.getUnobservedExceptionHandler();
        if (ueh != null) {
          ueh.unobservedException(faultedTask, new UnobservedTaskException(faultedTask.getError()));
        }
      }
    } finally {
      super.finalize();
    }
  }

  /**
   * Marks the error as observed, so finalize does not report it.
   */
  public void setObserved() {
    task = null;
  }
}
