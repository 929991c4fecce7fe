/*
 * Links task completion to a Continuation: when notified, it wraps the finished task in a
 * ContinueWithRunnable and submits it to the stored executor, which then settles the follow-on
 * completer.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class ContinueWithListener<TResult, TContinuationResult> implements OnCompleteListener<TResult> {
    private final Executor executor;
    final Continuation<TResult, TContinuationResult> continuation;
    final TaskCompletionSource<TContinuationResult> task;

    public ContinueWithListener(Executor executor,Continuation<TResult, TContinuationResult> continuation,TaskCompletionSource<TContinuationResult> task) {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The continuation runs wherever the executor places it, not inside this callback.
        this.executor.execute(new ContinueWithRunnable(this, task));
    }
}
