/*
 * Exercises Tasks.callAsync and continueWith on a single-thread executor: a result passed into a
 * chained continuation, a continuation added after completion, a failure surfacing through
 * getResult, and refusal of a null executor. Results are read through await, which polls
 * isComplete.
 */
package com.google.android.gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class TasksTest {
    /**
     * One worker runs the callable and every continuation in submission order; a new executor is
     * created for each test and stopped by tearDown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        // Polls every 5 ms for at most 5 seconds, so a task that never completes fails the
        // assertion rather than hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("task did not complete", task.isComplete());
        // For a failed task this throws RuntimeExecutionException instead of returning, which the
        // failure test catches.
        return task.getResult();
    }

    @Test
    public void callAsyncGivesResultAndContinueWithChainsOnIt() throws Exception {
        Task<Integer> task = Tasks.callAsync(executor, () -> 20);
        Task<String> chained = task.continueWith(executor, t -> "got " + (t.getResult() + 1));

        assertEquals(Integer.valueOf(20), await(task));
        assertEquals("got 21", await(chained));
        // A continuation added after completion still runs.
        assertEquals("again 20", await(task.continueWith(executor, t -> "again " + t.getResult())));
    }

    @Test
    public void failureReachesContinuationAndChainedTaskFails() throws Exception {
        IOException failure = new IOException("boom");
        Task<String> task = Tasks.callAsync(executor, () -> {
            throw failure;
        });
        // The one-element array lets the lambda record the cause, since a lambda may capture only
        // effectively final locals.
        Throwable[] seen = new Throwable[1];
        Task<String> chained = task.continueWith(executor, t -> {
            try {
                return t.getResult();
            } catch (RuntimeExecutionException e) {
                seen[0] = e.getCause();
                // Rethrowing makes the chained task fail with the same cause, which await then
                // surfaces through getResult.
                throw e;
            }
        });
        try {
            await(chained);
            fail("chained task should fail");
        } catch (RuntimeExecutionException e) {
            assertSame(failure, e.getCause());
        }
        assertSame(failure, seen[0]);
    }

    @Test
    public void nullExecutorIsRefused() {
        try {
            Tasks.callAsync(null, () -> 1);
            fail("null executor accepted");
        } catch (NullPointerException e) {
            assertEquals("Executor must not be null", e.getMessage());
        }
    }
}
