/*
 * Runs a Callable on whichever thread executes this runnable and settles the TaskCompletionSource
 * with its outcome.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

final class CallableRunnable<TResult> implements Runnable {
    private final TaskCompletionSource<TResult> completer;
    private final Callable<TResult> callable;

    CallableRunnable(TaskCompletionSource<TResult> completer, Callable<TResult> callable) {
        this.completer = completer;
        this.callable = callable;
    }

    @Override
    public final void run() {
        // Any Exception from call(), checked or unchecked, becomes the completer's exception;
        // Errors are not caught.
        try {
            this.completer.setResult(this.callable.call());
        } catch (Exception e) {
            this.completer.setException(e);
        }
    }
}
