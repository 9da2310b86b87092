/*
 * Phases of a call, from incoming or outgoing setup through to release.
 */
package com.veltebex.vphone.config;

public enum DMCallState {
    IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
    StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, CallReleased
}
