/*
 * Wraps a callback so one thread can queue it and block until another thread has run it. run()
 * calls the callback at most once under the object's monitor, then sets done and wakes every
 * waiter in await(), which waits on that same monitor.
 */
package com.veltebex.vphone.dispatch;

import com.veltebex.vphone.dispatch.callback.Callback;

import java.util.Queue;

final class BlockingTask implements Callback, QueueableTask {
    private final Callback callback;
    private boolean done = false;
    private Queue<QueueableTask> queue = null;

    BlockingTask(Callback callback) {
        this.callback = callback;
    }

    void await() {
        if (!done) {
            synchronized (this) {
                while (!done) {
                    try {
                        // An interrupt does not end the wait; the loop re-checks done and waits
                        // again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    @Override
    public void setQueue(Queue<QueueableTask> queue) {
        this.queue = queue;
    }

    @Override
    public void call() {
        this.queue = null;
        this.callback.call();
    }

    @Override
    public void run() {
        if (!done) {
            synchronized (this) {
                if (!done) {
                    call();

                    done = true;

                    try {
                        notifyAll();
                    } catch(Exception ignore) {
                    }
                }
            }

        }
    }
}
