/*
 * Starts a Callable on an executor and returns a Task that later completes with its value or
 * exception.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    public static <TResult> Task<TResult> callAsync(Executor executor, Callable<TResult> callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Preconditions.checkNotNull(callable, "Callback must not be null");
        // Returned before the executor has necessarily run the callable; CallableRunnable settles
        // it afterwards.
        TaskCompletionSource<TResult> completer = new TaskCompletionSource<>();
        executor.execute(new CallableRunnable<>(completer, callable));
        return completer;
    }
}
