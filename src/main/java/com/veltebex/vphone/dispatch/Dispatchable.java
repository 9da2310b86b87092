package com.veltebex.vphone.dispatch;

/**
 * Returned when a task is scheduled.
 * <p/>
 * Note: There is no way to cancel a Dispatchable once it has been handed off to the Handler
 */
public interface Dispatchable {
}
