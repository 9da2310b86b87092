/*
 * Runs queued tasks on a looper's thread in time slices. Callers on any thread add tasks to one of
 * two TaskQueues, and the first task added to an idle queue posts a drain message. handleMessage
 * then drains the matching queue until it is empty or the slice is used up, and posts another
 * message for the rest. Each queue's running flag, guarded by the queue's lock, keeps at most one
 * drain pending or in progress per queue.
 */
package com.veltebex.vphone.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

final class DispatchHandler extends Handler {
    /**
     * Message what codes that tell handleMessage which queue to drain; they only need to differ
     * from each other.
     */
    private static final int HANDLER_DRAIN_IMMEDIATE_ID = 269488144;
    private static final int HANDLER_DRAIN_DEFERRED_ID = 538976288;
    /**
     * Static, so every instance uses the value passed to the most recently constructed handler.
     */
    private static int maxDrainMillis = 16;
    private final TaskQueue deferredQueue;
    private final TaskQueue immediateQueue;

    DispatchHandler(Looper looper, int maxDrainMillis, boolean combineQueues) {
        super(looper);
        DispatchHandler.maxDrainMillis = maxDrainMillis;
        immediateQueue = new TaskQueue(new LinkedList<QueueableTask>(), new TaskQueue.Notifier() {
            @Override
            public void onDrained() {
                sendWhat(HANDLER_DRAIN_IMMEDIATE_ID);
            }
        });

        if (combineQueues) {
            // Sharing one queue means deferred tasks are drained by the immediate message and keep
            // their order relative to immediate tasks.
            deferredQueue = immediateQueue;
        } else {
            deferredQueue = new TaskQueue(new LinkedList<QueueableTask>(), new TaskQueue.Notifier() {
                @Override
                public void onDrained() {
                    sendWhat(HANDLER_DRAIN_DEFERRED_ID);
                }
            });
        }
    }

    private void sendWhat(int what) {
        // sendMessage returns false when the message could not be queued, for example when the
        // looper is quitting; the exception goes to whoever enqueued or drained.
        boolean posted = sendMessage(obtainMessage(what));
        if (!posted) {
            throw new RuntimeException("Could not send handler message");
        }
    }

    public void enqueueImmediate(QueueableTask task) {
        immediateQueue.enqueue(task);
    }

    public void enqueueDeferred(QueueableTask task) {
        deferredQueue.enqueue(task);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == HANDLER_DRAIN_IMMEDIATE_ID) {
            immediateQueue.drain();
        } else if (msg.what == HANDLER_DRAIN_DEFERRED_ID) {
            deferredQueue.drain();
        } else {
            super.handleMessage(msg);
        }
    }

    private static class TaskQueue {
        private Notifier listener;
        private final Queue<QueueableTask> queue;
        private boolean running;

        TaskQueue(Queue<QueueableTask> queue, Notifier listener) {
            this.queue = queue;
            this.listener = listener;
        }

        interface Notifier {
            void onDrained();
        }

        private Runnable pollTask() {
            Runnable task = null;

            synchronized (queue) {
                try {
                    task = queue.poll();
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                }
            }

            return task;
        }

        void drain() {
            try {
                long start = SystemClock.uptimeMillis();
                boolean drained;

                do {
                    Runnable task = pollTask();

                    if (task == null) {
                        // The re-check under the queue lock pairs with enqueue: a task offered
                        // before this point is found here, and one offered after it sees running
                        // false and posts a new drain message.
                        synchronized (queue) {
                            task = pollTask();

                            if (task == null) {
                                running = false;
                                return;
                            }
                        }
                    }

                    task.run();

                    // Checked after each task, so at least one task runs per drain. With the
                    // default 16 ms, a drain starting at 100 that finishes a task at 110 goes on,
                    // and one that finishes at 117 stops and reschedules.
                    drained = (SystemClock.uptimeMillis() - start < maxDrainMillis);
                } while (drained);

                // time slice used up: reschedule the remaining tasks
                if(listener != null){
                    listener.onDrained();
                }
                this.running = true;
            } catch (Throwable t) {
                // A failing task ends the drain with running cleared, so the next enqueue posts a
                // fresh drain message for the tasks still queued.
                this.running = false;
                throw t;
            }
        }

        void enqueue(QueueableTask task) {
            synchronized (queue) {
                queue.offer(task);
                task.setQueue(queue);

                if (!running) {
                    this.running = true;
                    if(listener != null){
                        listener.onDrained();
                    }
                }
            }
        }
    }
}
