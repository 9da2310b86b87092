package com.veltebex.vphone.entity;

import android.graphics.Bitmap;

/**
 * A door device calling in, as a push message's JSON gives it; bitmap is its preview picture.
 */
public class VideoDeviceEntity {
    public String dev_sn;
    public String room_id;
    public String dev_name;
    public String capture_image;
    /**
     * Transient, so Gson neither reads it from nor writes it to JSON. It is set apart from parsing
     * and left out of toString.
     */
    public transient Bitmap bitmap;

    @Override
    public String toString() {
        return "VideoDeviceEntity{dev_sn=" + dev_sn + ", room_id=" + room_id + ", dev_name=" + dev_name
                + ", capture_image=" + capture_image + "}";
    }
}
