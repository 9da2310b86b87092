/*
 * One device record: type, name, SIP account, community code and serial.
 */
package com.veltebex.vphone.entity.network;

public class WhiteUserEntity {
    public String dev_type;
    public String dev_name;
    public String dev_voip_account;
    public String community_code;
    public String dev_sn;
}
