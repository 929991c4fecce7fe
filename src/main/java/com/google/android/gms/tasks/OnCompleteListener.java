/*
 * Callback that TaskListenerQueue.drain invokes with the task, one listener at a time.
 */
package com.google.android.gms.tasks;

interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
