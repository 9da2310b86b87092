/*
 * Posts incoming-call notifications whose tap and dismissal are reported back to
 * NotificationBroadcastReceiver. The singleton comes from a holder class, so it is created on the
 * first getInstance call. initialize stores the application context and clears notification 1.
 * showIncomingCallNotification is static and uses only its own context argument, not the
 * singleton's state.
 */
package com.veltebex.vphone.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veltebex.vphone.R;
import com.veltebex.vphone.activity.Act_CallIncoming;
import com.veltebex.vphone.receiver.NotificationBroadcastReceiver;

import org.linphone.mediastream.Version;

/**
 * @brief 电话来电通知工具类
 * */
@SuppressWarnings("deprecation")
public class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;

    /**
     * The JVM initialises the holder only when getInstance first touches it, which gives lazy
     * creation without explicit locking.
     */
    private static class SingletonHolder {
        private static final NotificationHelper instance = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return SingletonHolder.instance;
    }

    private Class<? extends Activity> incomingCallActivity;
    public static int notifyFlags;
    static {
        if (Version.sdkAboveOrEqual(16)) {

        }
        notifyFlags = 0;
    }

    private NotificationHelper() {
        incomingCallActivity = Act_CallIncoming.class;
    }

    public void initialize(Context context) {
        // Keeps the application context so the singleton holds no activity.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

    }

    public static void showIncomingCallNotification(Context context, String title,
            String msg, int notifyId) {
        Intent notificationBroadcast = new Intent(context, NotificationBroadcastReceiver.class);
        // Tap sends a notification_clicked broadcast carrying the notification id as type;
        // dismissal below sends notification_cancelled with the same extra.
        notificationBroadcast.setAction("notification_clicked");
        notificationBroadcast.putExtra("type", notifyId);
        // Click and delete intents take notifyId as request code, so each notification keeps its own
        // type; their different actions keep them distinct PendingIntents.
        PendingIntent piNotifyBroadcast = PendingIntent.getBroadcast(context, notifyId,
                notificationBroadcast, PendingIntent.FLAG_ONE_SHOT);
        Intent notificationDeleteBroadcast = new Intent(context, NotificationBroadcastReceiver.class);
        notificationDeleteBroadcast.setAction("notification_cancelled");
        notificationDeleteBroadcast.putExtra("type", notifyId);
        PendingIntent deleteNotificationBroadcast  = PendingIntent.getBroadcast(context, notifyId,
                notificationDeleteBroadcast, PendingIntent.FLAG_ONE_SHOT);
        // Plays the default notification sound and uses only the default lights; vibration is not
        // among the defaults set.
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.dm_notify_icon)
                .setContentTitle(title).setContentText(msg).setSound(ringUri)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS).setContentIntent(piNotifyBroadcast)
                .setDeleteIntent(deleteNotificationBroadcast);
        NotificationManager nManager = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting again with the same notifyId replaces the earlier notification rather than
        // adding another.
        nManager.notify(notifyId, mBuilder.build());
    }

}
