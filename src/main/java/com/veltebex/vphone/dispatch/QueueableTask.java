/*
 * Task form that TaskQueue accepts; enqueue passes it the backing queue through setQueue.
 */
package com.veltebex.vphone.dispatch;

import java.util.Queue;

interface QueueableTask extends Runnable, Dispatchable {
    void setQueue(Queue<QueueableTask> queue);
}
