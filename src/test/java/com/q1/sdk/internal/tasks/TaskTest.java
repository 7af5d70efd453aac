/*
 * Tests the Task library: running callables on executors, cancellation tokens, continuations on
 * pending and finished tasks, single completion of a TaskCompletionSource, reporting of unobserved
 * errors on garbage collection, and the depth at which nested continuations stop running inline.
 * Two helpers are shared by the tests: await polls a task that finishes on another thread, and
 * done builds a task that has already succeeded. Tests that complete a task through a completion
 * source check the result right after setResult, without awaiting, because the continuations they
 * assert on have run by the time setResult returns.
 */
package com.q1.sdk.internal.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class TaskTest {
  /**
   * Five seconds in nanoseconds, shared by await and the garbage-collection loop so neither can
   * hang a run.
   */
  private static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);

  /** Polls until the task completes, failing after the timeout. */
  private static <T> Task<T> await(Task<T> task) throws InterruptedException {
    // The deadline uses nanoTime, which is monotonic, so changes to the wall clock cannot stretch
    // or cut the wait.
    long deadline = System.nanoTime() + TIMEOUT_NANOS;
    while (!task.isCompleted()) {
      // Once the deadline passes, this assertion fails the test instead of looping forever; the 5
      // ms sleep keeps the poll from spinning a core.
      assertTrue("task did not complete in time", System.nanoTime() < deadline);
      Thread.sleep(5);
    }
    return task;
  }

  /**
   * A task that has already succeeded with value, so continuations added to it see a completed
   * antecedent.
   */
  private static <T> Task<T> done(T value) {
    TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
    tcs.setResult(value);
    return tcs.getTask();
  }

  @Test
  public void callAsyncReturnsCallableResult() throws Exception {
    // callAsync runs the callable off the calling thread, so the result is read only after await.
    Task<Integer> task = await(Task.callAsync(() -> 42));
    assertEquals(Integer.valueOf(42), task.getResult());
    assertFalse(task.isFaulted());
    assertFalse(task.isCancelled());
  }

  @Test
  public void callAsyncWithThrowingCallableFaults() throws Exception {
    Exception error = new Exception("boom");
    Task<Object> task = await(Task.callAsync(() -> {
      throw error;
    }));
    // The fault keeps the very exception the callable threw, not a wrapper.
    assertSame(error, task.getError());
  }

  @Test
  public void callAsyncWithCancelledTokenSkipsCallable() throws Exception {
    CancellationToken token = new CancellationToken();
    token.cancel();
    AtomicBoolean called = new AtomicBoolean();
    // The token is cancelled before the call, so the task ends cancelled and the callable never
    // runs; getAndSet would otherwise flip called.
    Task<Object> task = await(Task.callAsyncWithToken(() -> called.getAndSet(true), Task.ioExecutor, token));
    assertTrue(task.isCancelled());
    assertFalse(called.get());
  }

  @Test
  public void callAsyncOnRejectingExecutorFaultsWithExecutorException() {
    // The error is read without await, so a rejected submit faults the task before callAsyncOn
    // returns, with an ExecutorException whose cause is the rejection.
    Task<Object> task = Task.callAsyncOn(() -> null, command -> {
      throw new RejectedExecutionException("full");
    });
    assertTrue(task.getError() instanceof ExecutorException);
    assertTrue(task.getError().getCause() instanceof RejectedExecutionException);
  }

  @Test
  public void executeRunsWorkOnBackgroundThread() throws Exception {
    AtomicReference<Thread> ran = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch(1);
    Task.execute(() -> {
      ran.set(Thread.currentThread());
      latch.countDown();
    });
    assertTrue(latch.await(5, TimeUnit.SECONDS));
    // The work ran on some thread other than the test thread.
    assertNotSame(Thread.currentThread(), ran.get());
  }

  @Test
  public void continueWithRunsAfterCompletionAndOnCompletedTask() {
    TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
    AtomicReference<Task<String>> seen = new AtomicReference<>();
    Task<Integer> pending = tcs.getTask().continueWith(t -> {
      seen.set(t);
      return t.getResult().length();
    });
    // A continuation added to a pending task does not run until that task completes.
    assertFalse(pending.isCompleted());
    tcs.setResult("abc");
    // The continuation receives the antecedent task itself, not a copy.
    assertSame(tcs.getTask(), seen.get());
    assertEquals(Integer.valueOf(3), pending.getResult());
    // On an already completed task the continuation runs at once: "abc" has length 3, plus 1 gives
    // 4.
    assertEquals(Integer.valueOf(4), tcs.getTask().continueWith(t -> t.getResult().length() + 1).getResult());
  }

  @Test
  public void continuationsOnACancelledTokenAreCancelledUnrun() throws Exception {
    CancellationToken token = new CancellationToken();
    token.cancel();
    AtomicBoolean called = new AtomicBoolean();
    // Both the plain and the task-returning continuation end cancelled under a cancelled token;
    // the token-free call below is the control that does run and gives "a" + "b" = "ab".
    assertTrue(await(done("a").continueWithToken(t -> called.getAndSet(true), Task.ioExecutor, token)).isCancelled());
    assertTrue(await(done("a").continueWithTaskOn(t -> {
      called.set(true);
      return done("b");
    }, Task.ioExecutor, token)).isCancelled());
    assertEquals("ab", await(done("a").continueWithOn(t -> t.getResult() + "b", Task.ioExecutor)).getResult());
    // called stays false, so neither cancelled continuation ran its body.
    assertFalse(called.get());
  }

  @Test
  public void continueWithTaskChainsInnerResult() {
    TaskCompletionSource<String> inner = new TaskCompletionSource<>();
    // The chained task stays pending until the inner task completes, and then takes on its result,
    // error or cancellation, as the next two tests check.
    Task<String> chained = done("a").continueWithTask(t -> inner.getTask());
    assertFalse(chained.isCompleted());
    inner.setResult("x");
    assertEquals("x", chained.getResult());
  }

  @Test
  public void continueWithTaskPropagatesInnerError() {
    Exception error = new Exception("inner");
    TaskCompletionSource<String> inner = new TaskCompletionSource<>();
    Task<String> chained = done("a").continueWithTask(t -> inner.getTask());
    inner.setError(error);
    assertSame(error, chained.getError());
  }

  @Test
  public void continueWithTaskPropagatesInnerCancellation() {
    TaskCompletionSource<String> inner = new TaskCompletionSource<>();
    Task<String> chained = done("a").continueWithTask(t -> inner.getTask());
    inner.setCancelled();
    assertTrue(chained.isCancelled());
  }

  @Test
  public void completionSourceCompletesOnlyOnce() {
    TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
    tcs.setResult("a");
    // A second completion is refused: trySetResult returns false, setResult throws, and the first
    // value "a" stays.
    assertFalse(tcs.trySetResult("b"));
    assertThrows(IllegalStateException.class, () -> tcs.setResult("c"));
    assertEquals("a", tcs.getTask().getResult());
  }

  /** Faults a task and lets it become garbage, optionally observing its error first. */
  private static void faultAndDrop(Exception error, boolean observe) {
    // Kept in its own method so the task is out of reach once it returns and can be collected.
    TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
    tcs.setError(error);
    if (observe) {
      // Reading the error marks the fault as observed.
      tcs.getTask().getError();
    }
  }

  @Test
  public void unobservedErrorReachesHandlerOnGcButObservedDoesNot() throws Exception {
    List<UnobservedTaskException> reported = new CopyOnWriteArrayList<>();
    // The handler is static, so the finally block resets it to keep other tests from seeing
    // reports.
    Task.setUnobservedExceptionHandler((t, e) -> reported.add(e));
    try {
      Exception unobserved = new Exception("unobserved");
      faultAndDrop(new Exception("observed"), true);
      faultAndDrop(unobserved, false);
      long deadline = System.nanoTime() + TIMEOUT_NANOS;
      // Collection and finalization are requested repeatedly, because one request may not run
      // either, until a report arrives or the deadline passes.
      while (reported.isEmpty() && System.nanoTime() < deadline) {
        System.gc();
        System.runFinalization();
        Thread.sleep(20);
      }
      // One more round so a wrongly reported observed error would show up too.
      System.gc();
      System.runFinalization();
      // Exactly one report, and its cause is the unobserved exception, so the observed fault was
      // not reported.
      assertEquals(1, reported.size());
      assertSame(unobserved, reported.get(0).getCause());
    } finally {
      Task.setUnobservedExceptionHandler(null);
    }
  }

  /** Adds one continuation per level, each nested inside the previous one. */
  private static void nest(Task<Void> task, int level, Thread[] threads, CountDownLatch latch) {
    // Each level records its thread, counts down, and then attaches the next level to its own
    // already completed antecedent, so a continuation that runs inline would nest the next one
    // deeper in the same stack.
    task.continueWith(t -> {
      threads[level] = Thread.currentThread();
      latch.countDown();
      if (level + 1 < threads.length) {
        nest(t, level + 1, threads, latch);
      }
      return null;
    });
  }

  @Test
  public void deepContinuationChainMovesOffCallerThread() throws Exception {
    // 40 levels, well past the inline depth checked below.
    Thread[] threads = new Thread[40];
    CountDownLatch latch = new CountDownLatch(threads.length);
    nest(done((Void) null), 0, threads, latch);
    // Waits until all 40 levels have run, wherever they ran.
    assertTrue(latch.await(5, TimeUnit.SECONDS));
    Thread caller = Thread.currentThread();
    for (int level = 0; level < threads.length; level++) {
      // Levels 0 to 14 run on the caller thread; from level 15 on each runs elsewhere, so at most
      // 15 nested continuations run inline.
      if (level < 15) {
        assertSame("level " + level, caller, threads[level]);
      } else {
        assertNotSame("level " + level, caller, threads[level]);
      }
    }
  }
}
