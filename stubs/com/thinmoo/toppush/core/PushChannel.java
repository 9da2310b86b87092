// Stand-in for the com.thinmoo.toppush push library, which cannot be had here: a small working replacement.
package com.thinmoo.toppush.core;

import android.content.Context;

import java.util.UUID;

/** One push channel (vendor); keeps its token, alias and stopped state. */
public abstract class PushChannel {
    private volatile String token;
    private volatile String alias;
    private volatile boolean stopped;

    public abstract String getName();

    public void register(Context context) {
        stopped = false;
        token = getName() + "-" + UUID.randomUUID();
        TopPushManager.onToken(context, getName(), token);
    }

    public void setAlias(Context context, String alias) {
        this.alias = alias;
    }

    public void stopPush(Context context) {
        stopped = true;
        alias = null;
    }

    /** Delivers a message as the vendor's push server would. */
    public void deliverMessage(Context context, String message) {
        TopPushManager.onMessage(context, getName(), message);
    }

    public String getToken() {
        return token;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isStopped() {
        return stopped;
    }
}
