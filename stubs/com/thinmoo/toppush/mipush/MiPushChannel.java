// Plain stand-in for the Xiaomi MiPush push service, which cannot be had here.
package com.thinmoo.toppush.mipush;

import android.content.Context;

import com.thinmoo.toppush.core.PushChannel;

/** Xiaomi MiPush push channel; tokens and messages come from PushChannel's stand-in logic. */
public class MiPushChannel extends PushChannel {
    public MiPushChannel(Context context) {
    }

    @Override
    public String getName() {
        return "mipush";
    }
}
