package com.q1.sdk.internal.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Represents an asynchronous operation.
 */
public class Task<TResult> {
  /**
   * An {@link ExecutorService} for background work.
   */
  public static final ExecutorService ioExecutor = TaskExecutors.getIoExecutor();

  /**
   * An Executor that runs work on the caller thread.
   */
  private static final Executor immediateExecutor = TaskExecutors.getCallerExecutor();

  public static final Executor backgroundExecutor = ExecutorProvider.getBackgroundExecutor();

  private static Task<?> nullTask = new Task<>(null);
  private static Task<Boolean> trueTask = new Task<>(Boolean.TRUE);
  private static Task<Boolean> falseTask = new Task<>(Boolean.FALSE);
  /**
   * The literal true needs no boxing, so it picks the boolean constructor and makes a cancelled
   * task rather than one holding TRUE.
   */
  private static Task<?> cancelledTask = new Task<>(true);

  /**
   * Volatile because it is read on whichever thread completes a task with an error.
   */
  private static volatile UnobservedExceptionHandler unobservedHandler;

  private final Object lock = new Object();

  private boolean cancelled;
  private boolean completed;
  private boolean observed;

  /**
   * Only touched under lock. It is set to null once the task completes, and continueWith* checks
   * completion before adding.
   */
  private List<Continuation<TResult, Void>> continuations = new ArrayList<>();

  private Exception error;
  private UnobservedErrorNotifier errorNotifier;

  private TResult result;

  /*
   * Initializes a new incomplete Task.
   */
  Task() {
  }

  /*
   * Creates a completed task with the given value.
   */
  private Task(TResult resultData) {
    trySetResult(resultData);
  }

  /*
   * Creates an already completed task.
   */
  private Task(boolean cancelled) {
    if (cancelled) {
      trySetCancelled();
    } else {
      trySetResult(null);
    }
  }

  public static UnobservedExceptionHandler getUnobservedExceptionHandler() {
    return unobservedHandler;
  }

  public static <TResult> Task<TResult> callAsync(final Callable<TResult> callable) {
    return callAsyncWithToken(callable, ioExecutor, null);
  }

  /**
   * Runs the work on {@link #backgroundExecutor}.
   *
   * @param work The work to run.
   */
  public static void execute(Runnable work) {
    backgroundExecutor.execute(work);
  }

  public static <TResult> Task<TResult> callAsyncOn(final Callable<TResult> callable, final Executor executor) {
    return callAsyncWithToken(callable, executor, null);
  }

  public static <TResult> Task<TResult> callAsyncWithToken(final Callable<TResult> callable, final Executor executor, final CancellationToken token) {
    final TaskCompletionSource<TResult> tcs = new TaskCompletionSource<>();
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // The token is checked when the work starts, not when it is submitted. A cancel before
          // that point cancels the task without calling the callable.
          if (token != null && token.isCancellationRequested()) {
            tcs.setCancelled();
            return;
          }
          try {
            tcs.setResult(callable.call());
          } catch (CancellationException e) {
            tcs.setCancelled();
          } catch (Exception e) {
            tcs.setError(e);
          }
        }
      });
    } catch (Exception e) {
      // If the executor refuses the work, the task fails with an ExecutorException wrapping the
      // cause. The exception does not reach the caller.
      tcs.setError(new ExecutorException(e));
    }
    return tcs.getTask();
  }

  /**
   * Sets the unobserved exception handler.
   *
   * @param eh The unobserved exception handler to use.
   */
  public static void setUnobservedExceptionHandler(UnobservedExceptionHandler eh) {
    unobservedHandler = eh;
  }

  /*
   * Runs the continuation on the executor and completes tcs with its outcome.
   */
  private static <TContinuationResult, TResult> void completeContinuation(final TaskCompletionSource<TContinuationResult> tcs,
                                                                         final Continuation<TResult, TContinuationResult> continuation,
                                                                         final Task<TResult> task,
                                                                         final Executor executor,
                                                                         final CancellationToken token) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (token != null && token.isCancellationRequested()) {
            tcs.setCancelled();
            return;
          }
          try {
            TContinuationResult result = continuation.then(task);
            tcs.setResult(result);
          } catch (CancellationException e) {
            tcs.setCancelled();
          } catch (Exception e) {
            tcs.setError(e);
          }
        }
      });
    } catch (Exception e) {
      tcs.setError(new ExecutorException(e));
    }
  }

  /*
   * Runs the continuation on the executor and completes tcs with the outcome of the task it returns.
   */
  private static <TContinuationResult, TResult> void completeChainedContinuation(final TaskCompletionSource<TContinuationResult> tcs,
                                                                                 final Continuation<TResult, Task<TContinuationResult>> continuation,
                                                                                 final Task<TResult> task,
                                                                                 final Executor executor,
                                                                                 final CancellationToken token) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (token != null && token.isCancellationRequested()) {
            tcs.setCancelled();
            return;
          }
          try {
            Task<TContinuationResult> result = continuation.then(task);
            // A continuation that returns null instead of a task completes tcs with a null result.
            if (result == null) {
              tcs.setResult(null);
            } else {
              result.continueWith(new Continuation<TContinuationResult, Void>() {
                @Override
                public Void then(Task<TContinuationResult> task) {
                  // The token is checked again after the inner task finishes, so a cancel
                  // requested while it ran overrides its outcome.
                  if (token != null && token.isCancellationRequested()) {
                    tcs.setCancelled();
                    return null;
                  }

                  // Cancellation is tested before faults. The getError call also marks the inner
                  // task's error as observed.
                  if (task.isCancelled()) {
                    tcs.setCancelled();
                  } else if (task.isFaulted()) {
                    tcs.setError(task.getError());
                  } else {
                    tcs.setResult(task.getResult());
                  }
                  return null;
                }
              });
            }
          } catch (CancellationException e) {
            tcs.setCancelled();
          } catch (Exception e) {
            tcs.setError(e);
          }
        }
      });
    } catch (Exception e) {
      tcs.setError(new ExecutorException(e));
    }
  }

  private void runContinuations() {
    // Continuations run while this task's lock is held. With the caller executor they run on the
    // completing thread, inside trySet*.
    synchronized (lock) {
      for (Continuation<TResult, Void> continuation : continuations) {
        try {
          continuation.then(this);
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      // Nothing may be added after completion; the completed check in continueWith* ensures that.
      continuations = null;
    }
  }

  /**
   * Adds a synchronous continuation to this task, returning a new task that completes after the
   * continuation has finished running.
   *
   * @param continuation The continuation to run when the task completes.
   * @return A new task that completes when the continuation has finished running.
   */
  public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
    return continueWithToken(continuation, immediateExecutor, null);
  }

  /**
   * Adds a synchronous continuation to this task, returning a new task that completes after the
   * continuation has finished running. This allows the continuation to be scheduled on different
   * thread.
   *
   * @param continuation The continuation to run when the task completes.
   * @param executor     The executor to use when running the continuation.
   * @return A new task that completes when the continuation has finished running.
   */
  public <TContinuationResult> Task<TContinuationResult> continueWithOn(Continuation<TResult, TContinuationResult> continuation,
                                                                        Executor executor) {
    return continueWithToken(continuation, executor, null);
  }

  /**
   * Adds a synchronous continuation to this task, returning a new task that completes after the
   * continuation has finished running. This allows the continuation to be scheduled on different
   * thread.
   *
   * @param continuation The continuation to run when the task completes.
   * @param executor     The executor to use when running the continuation.
   * @param token        The cancellation token to check before executing the continuation.
   * @return A new task that completes when the continuation has finished running.
   */
  public <TContinuationResult> Task<TContinuationResult> continueWithToken(final Continuation<TResult, TContinuationResult> continuation,
                                                                           final Executor executor,
                                                                           final CancellationToken token) {
    boolean completed;
    final TaskCompletionSource<TContinuationResult> tcs = new TaskCompletionSource<>();
    // Checking and adding under the same lock the trySet* methods hold means the continuation is
    // either queued before completion and run by it, or sees completed and runs below. It is never
    // lost and never run twice.
    synchronized (lock) {
      completed = isCompleted();
      if (!completed) {
        continuations.add(new Continuation<TResult, Void>() {
          @Override
          public Void then(Task<TResult> task) {
            completeContinuation(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    // Runs outside the lock, so an inline continuation does not hold this task's lock while it
    // works.
    if (completed) {
      completeContinuation(tcs, continuation, this, executor, token);
    }
    return tcs.getTask();
  }

  /*
   * Sets the error the task.
   */
  boolean trySetError(Exception error) {
    synchronized (lock) {
      // Any second completion attempt returns false and changes nothing.
      if (completed) {
        return false;
      }
      completed = true;
      this.error = error;
      // Reset before continuations run. Any continuation that calls getError or isFaulted sets it
      // back to true.
      this.observed = false;
      lock.notifyAll();
      runContinuations();
      // A notifier is created only if no continuation looked at the error and a handler was
      // registered before completion. A handler set later does not cover this task.
      if (!observed && getUnobservedExceptionHandler() != null) {
        errorNotifier = new UnobservedErrorNotifier(this);
      }
      return true;
    }
  }

  /*
   * Sets the result of the task.
   */
  boolean trySetResult(TResult result) {
    synchronized (lock) {
      if (completed) {
        return false;
      }
      completed = true;
      this.result = result;
      lock.notifyAll();
      runContinuations();
      return true;
    }
  }

  /**
   * Adds an asynchronous continuation to this task, returning a new task that completes after the
   * task returned by the continuation has completed.
   *
   * @param continuation The continuation to run when the task completes.
   * @return A new task that completes when the continuation has finished running.
   */
  public <TContinuationResult> Task<TContinuationResult> continueWithTask(Continuation<TResult, Task<TContinuationResult>> continuation) {
    return continueWithTaskOn(continuation, immediateExecutor, null);
  }

  /**
   * Adds an asynchronous continuation to this task, returning a new task that completes after the
   * task returned by the continuation has completed. This allows the continuation to be scheduled
   * on different thread.
   *
   * @param continuation The continuation to run when the task completes.
   * @param executor     The executor to use when running the continuation.
   * @param token        The cancellation token to check before executing the continuation.
   * @return A new task that completes when the continuation has finished running.
   */
  public <TContinuationResult> Task<TContinuationResult> continueWithTaskOn(final Continuation<TResult, Task<TContinuationResult>> continuation,
                                                                            final Executor executor,
                                                                            final CancellationToken token) {
    boolean completed;
    final TaskCompletionSource<TContinuationResult> tcs = new TaskCompletionSource<>();
    synchronized (lock) {
      completed = isCompleted();
      if (!completed) {
        continuations.add(new Continuation<TResult, Void>() {
          @Override
          public Void then(Task<TResult> task) {
            completeChainedContinuation(tcs, continuation, task, executor, token);
            return null;
          }
        });
      }
    }
    if (completed) {
      completeChainedContinuation(tcs, continuation, this, executor, token);
    }
    return tcs.getTask();
  }

  /**
   * @return {@code true} if the task completed (has a result, an error, or was cancelled). {@code
   * false} otherwise.
   */
  public boolean isCompleted() {
    synchronized (lock) {
      return completed;
    }
  }

  /**
   * @return {@code true} if the task was cancelled, {@code false} otherwise.
   */
  public boolean isCancelled() {
    synchronized (lock) {
      return cancelled;
    }
  }

  /**
   * @return {@code true} if the task completed with an error, {@code false} otherwise.
   */
  public boolean isFaulted() {
    synchronized (lock) {
      // Goes through getError, so just asking whether the task faulted marks the error as
      // observed.
      return getError() != null;
    }
  }

  /**
   * Gets the result of a completed task.
   *
   * @return The result.
   */
  public TResult getResult() {
    synchronized (lock) {
      // Null until completed with a result, and also for faulted or cancelled tasks.
      return result;
    }
  }

  /**
   * Gets the error for a failed task and marks it as observed.
   *
   * @return The error.
   */
  public Exception getError() {
    synchronized (lock) {
      // Only a non-null error marks the task observed. Clearing errorNotifier tells it the error
      // was seen.
      if (error != null) {
        observed = true;
        if (errorNotifier != null) {
          errorNotifier.setObserved();
          errorNotifier = null;
        }
      }
      return error;
    }
  }

  /*
   * Sets the cancellation flag on the task if it has not already been completed.
   */
  boolean trySetCancelled() {
    synchronized (lock) {
      if (completed) {
        return false;
      }
      completed = true;
      cancelled = true;
      lock.notifyAll();
      runContinuations();
      return true;
    }
  }

  /**
   * Handles {@link Task}'s unobserved exceptions.
   */
  public interface UnobservedExceptionHandler {
    /**
     * Method invoked for a {@link Task}'s unobserved exceptions.
     *
     * @param t The task that generated an unobserved exception.
     * @param e The instance wrapper that wraps the unobserved exception.
     */
    void unobservedException(Task<?> t, UnobservedTaskException e);
  }
}
