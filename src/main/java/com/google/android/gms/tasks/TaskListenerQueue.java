/*
 * Queues completion listeners and hands each one the task exactly once, using a lock-guarded queue
 * and a running flag so only one thread drains at a time.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class TaskListenerQueue<TResult> {
    @GuardedBy("lock")
    private Queue<OnCompleteListener<TResult>> listeners;
    private final Object lock = new Object();
    @GuardedBy("lock")
    private boolean running;

    public final void drain(Task<TResult> task) {
        synchronized (this.lock) {
            // Returns if nothing was ever added or another thread is already draining; that thread
            // polls until the queue is empty, so it also delivers listeners added meanwhile.
            if (this.listeners == null || this.running) {
                return;
            }
            this.running = true;
        }
        while (true) {
            OnCompleteListener onCompleteListener;
            synchronized (this.lock) {
                onCompleteListener = this.listeners.poll();
                if (onCompleteListener == null) {
                    this.running = false;
                    return;
                }
            }
            // Called outside the lock, so a listener may add listeners without deadlocking; it was
            // already polled off, so it runs once.
            onCompleteListener.onComplete(task);
        }
    }

    public final void addListener(OnCompleteListener<TResult> onCompleteListener) {
        synchronized (this.lock) {
            if (this.listeners == null) {
                // Created lazily; a null queue tells drain that nothing was ever registered.
                this.listeners = new ArrayDeque();
            }
            this.listeners.add(onCompleteListener);
        }
    }
}
