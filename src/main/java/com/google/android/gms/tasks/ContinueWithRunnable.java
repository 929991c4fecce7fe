/*
 * Runs one continuation step and copies its outcome onto the listener's completer, as a
 * cancellation, an exception or a result.
 */
package com.google.android.gms.tasks;

final class ContinueWithRunnable implements Runnable {
    private final ContinueWithListener listener;
    private final Task task;

    ContinueWithRunnable(ContinueWithListener listener, Task task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        // A cancelled source cancels the follow-on task without invoking the continuation at all.
        if (this.task.isCanceled()) {
            this.listener.task.setCanceled();
            return;
        }
        Object result;
        try {
            result = this.listener.continuation.then(this.task);
        } catch (RuntimeExecutionException e) {
            // Unwraps the exception so the follow-on task fails with the original Exception; a
            // null or non-Exception cause keeps the wrapper instead.
            if (e.getCause() instanceof Exception) {
                listener.task.setException((Exception) e.getCause());
            } else {
                listener.task.setException(e);
            }
            return;
        }  catch (Exception e) {
            listener.task.setException(e);
            return;
        }
        listener.task.setResult(result);
    }
}
