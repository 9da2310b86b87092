/*
 * The token goes to DMVPhoneManager.postRegistration together with its channel. Each message is
 * parsed as VideoDeviceEntity JSON and, when that yields an object, reported to CallReporter as a
 * call starting.
 */
package com.veltebex.vphone.service;

import android.content.Context;

import com.google.gson.Gson;
import com.thinmoo.toppush.core.TopPushIntentService;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.inter.CallReporter;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.util.AppLogger;

/**
 * Receives the push token and the door-call messages of the selected push channel.
 */
public class PushIntentService extends TopPushIntentService {
    @Override
    public void onReceiveToken(Context context, String channel, String token) {
        DMVPhoneManager.getInstance().postRegistration(channel, token);
    }

    @Override
    public void onReceiveMessage(Context context, String channel, String message) {
        try {
            VideoDeviceEntity entity = new Gson().fromJson(message, VideoDeviceEntity.class);
            // Gson returns null for empty input, so an empty message is dropped here.
            if (entity != null) {
                CallReporter.onCallStart(entity);
            }
        } catch (RuntimeException e) {
            AppLogger.error("PushIntentService", "bad push message: " + message);
        }
    }
}
