/*
 * Abstract read side of an asynchronous result, where subclasses report result, cancellation and
 * completion; continueWith throws UnsupportedOperationException unless a subclass overrides it.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public <TContinuationResult> Task<TContinuationResult> continueWith(
            Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        throw new UnsupportedOperationException("continueWith is not implemented");
    }

    public abstract TResult getResult() ;

    public abstract boolean isCanceled() ;

    public abstract boolean isComplete();
}
