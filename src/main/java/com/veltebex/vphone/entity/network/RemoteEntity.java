/*
 * Server reply to an unlock request; ret 0 means opened.
 */
package com.veltebex.vphone.entity.network;

public class RemoteEntity {
    public int ret;
    public String msg;
}
