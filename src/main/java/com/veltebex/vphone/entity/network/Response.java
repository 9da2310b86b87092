/*
 * Generic server reply with a status code, message and record list.
 */
package com.veltebex.vphone.entity.network;

import java.util.List;

public class Response<T> {
    public int ret;
    public String msg;
    public List<T> data;
}
