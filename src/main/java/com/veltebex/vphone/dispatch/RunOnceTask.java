/*
 * Runs its callback at most once. run() checks done outside and again inside the object's monitor,
 * so repeated or concurrent runs call the callback only the first time. The two-argument
 * constructor can mark the task already done, which turns run() into a no-op.
 */
package com.veltebex.vphone.dispatch;

import com.veltebex.vphone.dispatch.callback.Callback;

import java.util.Queue;

class RunOnceTask implements Callback, QueueableTask {
    private final Callback callback;
    private boolean done = false;
    private Queue<QueueableTask> queue = null;

    RunOnceTask(Callback callback) {
        this.callback = callback;
    }

    RunOnceTask(Callback callback, boolean done) {
        this.callback = callback;
        this.done = done;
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
                }
            }

        }
    }
}
