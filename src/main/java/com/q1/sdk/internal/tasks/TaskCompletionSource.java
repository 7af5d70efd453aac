package com.q1.sdk.internal.tasks;

/**
 * Allows safe orchestration of a task's completion, preventing the consumer from prematurely
 * completing the task.
 */
public class TaskCompletionSource<TResult> {
  private final Task<TResult> task;

  /**
   * Creates a TaskCompletionSource that orchestrates a new, incomplete Task.
   */
  public TaskCompletionSource() {
    task = new Task<TResult>();
  }

  /**
   * @return the Task associated with this TaskCompletionSource.
   */
  public Task<TResult> getTask() {
    return task;
  }

  /**
   * Sets the cancelled flag on the Task if the Task hasn't already been completed.
   */
  public boolean trySetCancelled() {
    return task.trySetCancelled();
  }

  /**
   * Sets the result on the Task if the Task hasn't already been completed.
   */
  public boolean trySetResult(TResult result) {
    return task.trySetResult(result);
  }

  /**
   * Sets the error on the Task if the Task hasn't already been completed.
   */
  public boolean trySetError(Exception error) {
    return task.trySetError(error);
  }

  /**
   * Sets the cancelled flag on the task, throwing if the Task has already been completed.
   */
  public void setCancelled() {
    if (!trySetCancelled()) {
      throw new IllegalStateException("Cannot cancel a completed task.");
    }
  }

  /**
   * Sets the result of the Task, throwing if the Task has already been completed.
   */
  public void setResult(TResult result) {
    if (!trySetResult(result)) {
      throw new IllegalStateException("Cannot set the result of a completed task.");
    }
  }

  /**
   * Sets the error of the Task, throwing if the Task has already been completed.
   */
  public void setError(Exception error) {
    if (!trySetError(error)) {
      throw new IllegalStateException("Cannot set the error on a completed task.");
    }
  }
}
