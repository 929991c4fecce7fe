/*
 * Holds one task's outcome under a single lock and hands it to the continuations queued in
 * listenerQueue. Each setter records its value and sets complete inside the lock, then drains the
 * queue after releasing it. continueWith queues a listener bound to a fresh task and returns that
 * task at once, draining straight away when this task is already complete. getResult throws a
 * stored exception wrapped in RuntimeExecutionException, so a continuation that reads a failed
 * task fails in turn.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * The Task that Tasks.callAsync returns: completed once by setResult, setException or setCanceled,
 * which then run the queued continuations.
 */
final class TaskCompletionSource<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private final TaskListenerQueue<TResult> listenerQueue = new TaskListenerQueue<>();
    /**
     * Set by every setter and never cleared; it is the flag continueWith checks before draining.
     */
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public void setResult(TResult result) {
        synchronized (lock) {
            this.result = result;
            complete = true;
        }
        // The queue's listeners run only after the lock is released, never while it is held.
        listenerQueue.drain(this);
    }

    public void setException(Exception exception) {
        synchronized (lock) {
            this.exception = exception;
            complete = true;
        }
        listenerQueue.drain(this);
    }

    public void setCanceled() {
        synchronized (lock) {
            canceled = true;
            complete = true;
        }
        listenerQueue.drain(this);
    }

    @Override
    public <TContinuationResult> Task<TContinuationResult> continueWith(
            Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        TaskCompletionSource<TContinuationResult> next = new TaskCompletionSource<>();
        listenerQueue.addListener(new ContinueWithListener<>(executor, continuation, next));
        // A completed task gets no further setter call to drain the queue, so this drain is what
        // runs a continuation added late, as TasksTest checks.
        if (isComplete()) {
            listenerQueue.drain(this);
        }
        return next;
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            // Failure is checked before the result, and the original exception travels as the
            // cause, as TasksTest checks with assertSame.
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }
}
