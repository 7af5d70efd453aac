package com.q1.sdk.internal.tasks;

/**
 * A function to be called after a task completes.
 */
public interface Continuation<TTaskResult, TContinuationResult> {
  /**
   * @param task The completed task.
   * @return The result of the continuation.
   */
  TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
