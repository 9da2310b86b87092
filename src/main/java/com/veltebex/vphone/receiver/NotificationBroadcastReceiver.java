/*
 * Both notification actions stop the ringtone. A click also brings the app to the front through
 * its package's launch intent, but only when AppUtils reports the app alive. Any other action is
 * ignored.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltebex.vphone.util.AppUtils;

import org.linphone.LinphoneManager;

/**
 * Handles a click on, or the dismissal of, the incoming-call notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("notification_clicked".equals(action)) {
            LinphoneManager.getInstance().stopRinging();
            String packageName = AppUtils.getPackageName(context);
            if (AppUtils.isAppAlive(context, packageName)) {
                // getLaunchIntentForPackage gives null for a package without a launcher activity,
                // and then nothing starts.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    // NEW_TASK is required when starting an activity from a receiver's context,
                    // which belongs to no task.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(launch);
                }
            }
        } else if ("notification_cancelled".equals(action)) {
            LinphoneManager.getInstance().stopRinging();
        }
    }
}
