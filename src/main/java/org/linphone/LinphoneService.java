/*
 * An Android service whose lifetime bounds the core. onCreate builds the core through
 * LinphoneManager.createAndStart and only then publishes the static instance. onDestroy clears the
 * instance before LinphoneManager.destroy drops the core. Other classes check isReady and then
 * reach onPreviewReceived or onIncomingReceived through instance(). It cannot be bound, and
 * START_STICKY asks Android to recreate it after it is killed.
 */
package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veltebex.vphone.activity.DMPreviewActivity;
import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.veltebex.vphone.util.PreferenceHelper;

import org.linphone.core.LinphoneCall;

/**
 * Background service that holds the SIP core while the SDK runs.
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;
    /**
     * Null until setActivityToLaunchOnIncomingReceived is called, and while it is null
     * onIncomingReceived shows nothing.
     */
    private Class<? extends Activity> incomingReceivedActivity;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        if (instance == null) {
            throw new RuntimeException("LinphoneService not instantiated yet");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(getApplicationContext());
        // Published after the core exists, so isReady never reports a service without its core.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so LinphoneManager's incoming-call handling stops before the core goes
        // away.
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        incomingReceivedActivity = activity;
    }

    /** Shows the door-call preview of the device received at connTime. */
    public void onPreviewReceived(long connTime) {
        // A service context has no task of its own, so NEW_TASK is needed to start an activity.
        startActivity(new Intent(this, DMPreviewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("connTime", connTime));
    }

    /** Refuses a blacklisted caller, else answers at once when asked to, else shows the set activity. */
    void onIncomingReceived(LinphoneCall call) {
        String caller = call.getRemoteAddress().getUserName();
        String account = DMVPhoneManager.getInstance().getLoginAccount();
        // The blacklist is read for the logged-in account, and it is checked first, so a listed
        // caller is refused even when auto-accept is on.
        if (PreferenceHelper.getBlacklist(this, account).contains(caller)) {
            DMVPhoneModel.refuseCall();
        } else if (PreferenceHelper.getPreferenceBoolean(DMConstants.DM_PREF_AUTOACCEPT, false, this)) {
            DMVPhoneModel.answerCall();
        } else if (incomingReceivedActivity != null) {
            startActivity(new Intent(this, incomingReceivedActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
