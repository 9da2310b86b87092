/*
 * Forwards connectivity change broadcasts to LinphoneManager, along with the ConnectivityManager
 * and the no-connectivity flag.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.veltebex.vphone.util.AppLogger;

import org.linphone.LinphoneManager;

/**
 * 监听网络状态
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.error("NetworkReceiver","onReceive...");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        Boolean noConnectivity =intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // The change is passed on only after LinphoneManager has been created. Events that arrive
        // earlier are dropped.
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().connectivityChanged(cm, noConnectivity);
        }
    }
}
