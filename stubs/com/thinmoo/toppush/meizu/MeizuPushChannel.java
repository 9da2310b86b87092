// Plain stand-in for the Meizu push service, which cannot be had here.
package com.thinmoo.toppush.meizu;

import android.content.Context;

import com.thinmoo.toppush.core.PushChannel;

/** Meizu push channel; tokens and messages come from PushChannel's stand-in logic. */
public class MeizuPushChannel extends PushChannel {
    public MeizuPushChannel(Context context) {
    }

    @Override
    public String getName() {
        return "meizu";
    }
}
