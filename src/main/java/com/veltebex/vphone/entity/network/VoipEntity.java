/*
 * Server reply that carries a SIP account and password; toString leaves voip_pwd out.
 */
package com.veltebex.vphone.entity.network;

public class VoipEntity {
    public int ret;
    public String msg;
    public String voip_account;
    public String voip_pwd;

    @Override
    public String toString() {
        return "VoipEntity{ret=" + ret + ", msg=" + msg + ", voip_account=" + voip_account + "}";
    }
}
