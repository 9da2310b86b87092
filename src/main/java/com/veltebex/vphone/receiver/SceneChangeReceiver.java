/*
 * On any broadcast it receives, asks DMVPhoneManager to start its service if needed, but only when
 * the stored login flag is true.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.PreferenceHelper;

/**
 * 场景改变的时候
 */
public class SceneChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.error("SceneChangeReceiver", "onReceive...");
        // This reads the same preference key and default as GlobalState.isLoggedIn.
        boolean isLoginSuccess = PreferenceHelper.getPreferenceBoolean(DMConstants.DM_PREF_ISLOGINSUCCESS, false, context);
        if (isLoginSuccess) DMVPhoneManager.getInstance().startServiceIfNeeded();
    }
}
