package com.veltebex.vphone.dispatch;

import android.os.Looper;

import com.veltebex.vphone.dispatch.callback.Callback;

/**
 * Entry point for running callbacks on the main thread through one lazily created handler with 16
 * ms slices.
 */
public final class MainThreadDispatcher {
    private static DispatchHandler mainHandler = null;
    private static DispatchHandler deferredHandler = null;

    private static DispatchHandler getMainHandler() {
        // Double-checked creation; the field is not volatile.
        if (mainHandler == null) {
            synchronized (MainThreadDispatcher.class) {
                if (mainHandler == null) {
                    mainHandler = new DispatchHandler(Looper.getMainLooper(), 16, false);
                }
            }
        }

        return mainHandler;
    }

    /**
     * Run the supplied callback immediately if the calling thread is the main thread, or post it to main thread.
     *
     * @param callback the callback to execute on the main thread
     * @return handle of the scheduled task
     */
    public static Dispatchable runOrPost(Callback callback) {
        RunOnceTask task;

        // On the main thread the callback runs synchronously and the returned task is already
        // marked done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.call();
            task = new RunOnceTask(callback, true);
        } else {
            task = new RunOnceTask(callback);
            getMainHandler().enqueueImmediate(task);
        }

        return task;
    }

    /**
     * Run the supplied callback immediately if the calling thread is the main thread, otherwise post it to the
     * main thread and wait for callback execution to complete
     *
     * @param callback the callback to execute on the main thread
     */
    public static void runBlocking(Callback callback) {
        // Running inline on the main thread avoids waiting on a queue that only this same thread
        // could drain.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.call();
        } else {
            BlockingTask task = new BlockingTask(callback);

            // Blocks the caller until the main thread has run the callback.
            getMainHandler().enqueueDeferred(task);
            task.await();
        }
    }
}
