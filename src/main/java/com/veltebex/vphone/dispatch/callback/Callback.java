/*
 * Single-method action that the dispatch tasks invoke to do their work.
 */
package com.veltebex.vphone.dispatch.callback;

public interface Callback {
    void call();
}
