// Stand-in for the com.thinmoo.toppush push library, which cannot be had here: a small working replacement.
package com.thinmoo.toppush.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Service the app extends to receive push tokens and messages. */
public abstract class TopPushIntentService extends Service {
    public static final String EXTRA_TYPE = "toppush_type";
    public static final String EXTRA_CHANNEL = "toppush_channel";
    public static final String EXTRA_DATA = "toppush_data";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            String channel = intent.getStringExtra(EXTRA_CHANNEL);
            String data = intent.getStringExtra(EXTRA_DATA);
            if ("token".equals(type)) {
                onReceiveToken(this, channel, data);
            } else if ("message".equals(type)) {
                onReceiveMessage(this, channel, data);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public abstract void onReceiveToken(Context context, String channel, String token);

    public abstract void onReceiveMessage(Context context, String channel, String message);
}
