// Plain stand-in for the Huawei push service, which cannot be had here.
package com.thinmoo.toppush.huawei;

import com.thinmoo.toppush.core.PushChannel;

/** Huawei push channel; tokens and messages come from PushChannel's stand-in logic. */
public class HuaweiPushChannel extends PushChannel {
    public HuaweiPushChannel() {
    }

    @Override
    public String getName() {
        return "huawei";
    }
}
