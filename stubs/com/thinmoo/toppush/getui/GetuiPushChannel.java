// Plain stand-in for the Getui (GeTui) push service, which cannot be had here.
package com.thinmoo.toppush.getui;

import com.thinmoo.toppush.core.PushChannel;

/** Getui (GeTui) push channel; tokens and messages come from PushChannel's stand-in logic. */
public class GetuiPushChannel extends PushChannel {
    public GetuiPushChannel() {
    }

    @Override
    public String getName() {
        return "getui";
    }
}
