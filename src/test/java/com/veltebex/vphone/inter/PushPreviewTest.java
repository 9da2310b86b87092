/*
 * Tests push channel setup, door-call previews, the preview dialog activity, incoming-call
 * notifications, the wake lock helper and the blacklist. pushMetaData rewrites the app's manifest
 * metadata and empties the push manager's channel map by reflection, so channels are rebuilt from
 * the new keys. runPushService hands the last started service intent to PushIntentService, as the
 * system would. age shifts the stored preview timestamps back to simulate elapsed time, and
 * previews collects each entity the listener receives.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.thinmoo.toppush.core.PushChannel;
import com.thinmoo.toppush.core.TopPushIntentService;
import com.thinmoo.toppush.core.TopPushManager;
import com.veltebex.vphone.R;
import com.veltebex.vphone.SdkTestBase;
import com.veltebex.vphone.activity.DMPreviewActivity;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.receiver.NotificationBroadcastReceiver;
import com.veltebex.vphone.service.PushIntentService;
import com.veltebex.vphone.util.ImageUtil;
import com.veltebex.vphone.util.NotificationHelper;
import com.veltebex.vphone.util.PreferenceHelper;
import com.veltebex.vphone.util.WakeLockHelper;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushPreviewTest extends SdkTestBase {
    private final List<VideoDeviceEntity> previews = new ArrayList<>();
    private final DMPhoneMsgListener listener = new DMPhoneMsgListener() {
        public void messageReceived(String msg) { }
        public void controlMsgReceived(int code, String msg) { }
        public void onCallPreviewMsgReceived(VideoDeviceEntity device) { previews.add(device); }
        public void dtmfMsgReceived(int dtmf) { }
    };

    /**
     * A second push receiver with empty handlers, used to check that delivered messages are
     * forwarded to services registered later.
     */
    public static class OtherPushService extends TopPushIntentService {
        public void onReceiveToken(Context context, String channel, String token) { }
        public void onReceiveMessage(Context context, String channel, String message) { }
    }

    /**
     * Takes name and value pairs, so the argument count must be even, and each name gets the push
     * manager's metadata prefix. Clearing CHANNELS forces the next initialization to read the new
     * metadata instead of reusing channels it already built.
     */
    private void pushMetaData(String... pairs) throws Exception {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        for (int i = 0; i < pairs.length; i += 2) {
            metaData.putString("com.thinmoo.toppush." + pairs[i], pairs[i + 1]);
        }
        Field channels = TopPushManager.class.getDeclaredField("CHANNELS");
        channels.setAccessible(true);
        ((Map<?, ?>) channels.get(null)).clear();
    }

    /** Makes the stored previews as old as if that time had passed. */
    @SuppressWarnings("unchecked")
    private static void age(long millis) throws Exception {
        // videoDevices is keyed by arrival time. Refilling it from a sorted copy with each key
        // lowered by millis makes every entry look that much older.
        Field field = DMVPhoneManager.class.getDeclaredField("videoDevices");
        field.setAccessible(true);
        Map<Long, VideoDeviceEntity> devices = (Map<Long, VideoDeviceEntity>) field.get(DMVPhoneManager.getInstance());
        Map<Long, VideoDeviceEntity> copy = new java.util.TreeMap<>(devices);
        devices.clear();
        copy.forEach((time, device) -> devices.put(time - millis, device));
    }

    /** Android starts the push service for the intent the push channel sent. */
    private void runPushService() {
        // The next started service must be PushIntentService. It is created and given one start
        // command with that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds the push JSON for a device and leaves out capture_image when image is null.
     */
    private String device(String sn, String room, String image) {
        return "{\"dev_sn\":\"" + sn + "\",\"room_id\":\"" + room + "\",\"dev_name\":\"Gate A\""
                + (image == null ? "" : ",\"capture_image\":\"" + image + "\"") + "}";
    }

    @Test
    public void pushChannelTokenReachesTheServerAndAliasIsSet() throws Exception {
        // Not every metadata entry yields a channel. Here three channels are built in the listed
        // order, and the first one is selected for this manufacturer.
        pushMetaData("MIPUSH_APP_ID", "toppush11", "MIPUSH_APP_KEY", "toppush22", "MEIZU_APP_ID", "toppush33",
                "HUAWEI_APP_ID", "toppush44");
        ShadowBuild.setManufacturer("Xiaomi");
        login(ACCOUNT, PASSWORD);
        assertEquals(List.of("mipush", "huawei", "getui"), new ArrayList<>(TopPushManager.getChannels().keySet()));
        PushChannel channel = TopPushManager.getSelectedChannel();
        assertEquals("mipush", channel.getName());
        runPushService();
        // Once the push service has run, the channel's token matches the one the server holds for
        // the account, and the login/info request names the channel.
        waitFor("token", () -> channel.getToken().equals(server.tokenOf(ACCOUNT)));
        assertTrue(requested("/login/info", "brands", "mipush"));
        idle(2000);
        assertEquals("dmvphone" + ACCOUNT, channel.getAlias());
    }

    @Test
    public void pushChannelRulesAndAliasValidation() throws Exception {
        // These values build only one channel, which is selected even though a manufacturer is
        // set.
        pushMetaData("MEIZU_APP_ID", "toppush1", "HUAWEI_APP_ID", "toppush");
        ShadowBuild.setManufacturer("Meizu");
        init();
        assertEquals(List.of("getui"), new ArrayList<>(TopPushManager.getChannels().keySet()));
        TopPushManager.initialize(app);
        PushChannel getui = TopPushManager.getSelectedChannel();
        assertEquals("getui", getui.getName());

        // Aliases containing @ or a dot, or longer than 40 characters (the last one has 41), are
        // rejected and leave the alias null. Exactly 40 is accepted, and an empty alias becomes
        // the prefix alone.
        for (String bad : new String[]{"dm@x", "dm.x", "a123456789b123456789c123456789d123456789e"}) {
            PushManager.setPushAlias(app, bad);
            assertNull(getui.getAlias());
        }
        PushManager.setPushAlias(app, "a123456789b123456789c123456789d123456789");
        assertEquals(40, getui.getAlias().length());
        PushManager.setPushAlias(app, "");
        assertEquals("dmvphone", getui.getAlias());

        // After another service is registered, a delivered message starts that service.
        DMVPhoneModel.addPushIntentService(OtherPushService.class);
        shadowOf(app).clearStartedServices();
        getui.deliverMessage(app, "{}");
        assertEquals(OtherPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Null metadata must not break initPushChannels, and the same single channel results.
        pushMetaData();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        PushManager.initPushChannels(app);
        assertEquals(List.of("getui"), new ArrayList<>(TopPushManager.getChannels().keySet()));
    }

    @Test
    public void doorCallPreviewFetchesThePictureAndReachesListeners() throws Exception {
        DMVPhoneModel.addMsgListener(listener);
        login(ACCOUNT, PASSWORD);
        runPushService();
        waitFor("whitelist", () -> !"".equals(PreferenceHelper.getDeviceSn("2001", app)));
        // For a push naming SN0001 with a capture URL, the service downloads the picture and hands
        // listeners an entity with a bitmap. It also reports event 203 with room 101 and posts no
        // notification.
        TopPushManager.getSelectedChannel().deliverMessage(app, device("SN0001", "101", server.captureUrl("SN0001")));
        runPushService();
        waitFor("preview", () -> !previews.isEmpty());
        VideoDeviceEntity device = previews.get(0);
        assertEquals("SN0001", device.dev_sn);
        assertNotNull(device.bitmap);
        assertTrue(requested("/event", "event_type", "203") && requested("/event", "room_id", "101"));
        assertTrue(server.requests().toString().contains("GET /capture/SN0001.jpg"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        core().remoteCall("sip:2001@127.0.0.1");
        // At 19.4 s the stored preview is still returned for the current call. At 19.6 s the
        // result keeps the serial and name but has no bitmap.
        age(19400);
        assertSame(device, DMVPhoneModel.getCurConnDevice());
        age(200);
        VideoDeviceEntity expired = DMVPhoneModel.getCurConnDevice();
        assertEquals("SN0001", expired.dev_sn);
        assertEquals("Gate A", expired.dev_name);
        assertNull(expired.bitmap);

        List<String> loads = new CopyOnWriteArrayList<>();
        // A capture URL for an unknown serial reports one error and no load, and no second
        // callback follows within 300 ms.
        ImageUtil.loadBitmapAsync(server.captureUrl("SN9999"), new ImageUtil.BitmapCallback() {
            public void onBitmapLoaded(Bitmap bitmap) { loads.add("loaded"); }
            public void onError(String error) { loads.add("error"); }
        });
        waitFor("picture", () -> !loads.isEmpty());
        Thread.sleep(300);
        assertEquals(List.of("error"), loads);
    }

    @Test
    public void previewRulesRepeatFilterRoomIdAndNoPicture() throws Exception {
        DMVPhoneModel.addMsgListener(listener);
        login(ACCOUNT, PASSWORD);
        VideoDeviceEntity device = new com.google.gson.Gson().fromJson(device("SN0002", "B7", null), VideoDeviceEntity.class);
        // Two starts for the same device in quick succession give one preview, and a third start
        // two seconds later gives another. Without capture_image the bitmap is null. Each of the
        // three starts posts an event, with room_id 0 in place of the non-numeric B7.
        CallReporter.onCallStart(device);
        CallReporter.onCallStart(device);
        assertEquals(1, previews.size());
        assertNull(previews.get(0).bitmap);
        Thread.sleep(2000);
        CallReporter.onCallStart(device);
        assertEquals(2, previews.size());
        waitFor("events", () -> server.requests().stream().filter(r -> r.path.endsWith("/event")).count() == 3);
        assertTrue(requested("/event", "room_id", "0"));
        assertFalse(requested("/event", "room_id", "B7"));
    }

    @Test
    public void callPreviewRingsNotifiesAndShowsTheDialog() {
        login(ACCOUNT, PASSWORD);
        // With call preview on, a start rings, shows one notification and starts DMPreviewActivity
        // as a new task.
        assertEquals(0, DMVPhoneModel.enableCallPreview(true, app));
        CallReporter.onCallStart(new com.google.gson.Gson().fromJson(device("SN0001", "1", null), VideoDeviceEntity.class));
        assertTrue(LinphoneManager.getInstance().isRinging());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(DMPreviewActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<DMPreviewActivity> preview = Robolectric.buildActivity(DMPreviewActivity.class, shown).create();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog joins the device name with the connecting line. Submit stops ringing,
        // finishes the activity, closes the dialog and posts remote_control for the device.
        assertEquals("Gate A asks you to open the door\n\nThe call is connecting\u2026",
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.submit).performClick();
        assertFalse(LinphoneManager.getInstance().isRinging());
        assertTrue(preview.get().isFinishing() && !dialog.isShowing());
        waitFor("open request", () -> requested("/remote_control", "dev_sn", "SN0001"));

        // An intent with connTime 1 makes the activity finish during create.
        shown.putExtra("connTime", 1L);
        assertTrue(Robolectric.buildActivity(DMPreviewActivity.class, shown).create().get().isFinishing());
    }

    @Test
    public void previewWithoutTheServiceStartsTheActivityItselfAndCancelCloses() {
        // Without the service started, the SDK still launches the preview activity as a new task.
        init();
        DMVPhoneModel.enableCallPreview(true, app);
        CallReporter.onCallStart(new com.google.gson.Gson().fromJson(device("SN0001", "1", null), VideoDeviceEntity.class));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        DMPreviewActivity activity = Robolectric.buildActivity(DMPreviewActivity.class, shown).create().get();
        // Cancel finishes the activity and stops ringing. Left alone, the activity finishes after
        // 20.5 s of idle with its dialog closed. Back closes it and stops ringing as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing() && !LinphoneManager.getInstance().isRinging());

        activity = Robolectric.buildActivity(DMPreviewActivity.class, shown).create().get();
        assertFalse(activity.isFinishing());
        idle(20_500);
        assertTrue(activity.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());

        activity = Robolectric.buildActivity(DMPreviewActivity.class, shown).create().get();
        LinphoneManager.getInstance().startRinging();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(activity.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(LinphoneManager.getInstance().isRinging());
    }

    @Test
    public void notificationClickBringsTheAppForwardAndDismissStopsRinging() {
        init();
        // A launcher entry for the package gives the click an activity to resolve. Clicking stops
        // ringing and starts that activity, while dismissing only stops ringing.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = "com.veltebex.vphone.activity.Act_CallIncoming";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        LinphoneManager.getInstance().startRinging();
        new NotificationBroadcastReceiver().onReceive(app, new Intent("notification_clicked"));
        assertFalse(LinphoneManager.getInstance().isRinging());
        assertEquals(info.activityInfo.name, shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        LinphoneManager.getInstance().startRinging();
        new NotificationBroadcastReceiver().onReceive(app, new Intent("notification_cancelled"));
        assertFalse(LinphoneManager.getInstance().isRinging());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Each notification's content and delete intents carry that notification's own id as the
        // type extra, so two notifications do not share intents.
        NotificationHelper.showIncomingCallNotification(app, "Gate A", "one", 1);
        NotificationHelper.showIncomingCallNotification(app, "Gate B", "two", 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (int id : new int[]{1, 2}) {
            Notification n = shadowOf(notifications).getNotification(id);
            assertEquals(id, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("type", 0));
            assertEquals(id, shadowOf(n.deleteIntent).getSavedIntent().getIntExtra("type", 0));
        }
    }

    @Test
    public void wakeScreenLockEndsByItself() {
        // The lock taken by wakeScreen is held at once and released after 60 s of idle.
        new WakeLockHelper(app).wakeScreen();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(60_000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void blacklistAddListRemove() {
        login(ACCOUNT, PASSWORD);
        // Types 32 and 2 are both accepted, but SN9999 is not kept, so the list reaches two
        // entries. Removal is visible in the list returned right away.
        DMVPhoneModel.addAccountToBlackList(app, "SN0001", 32);
        DMVPhoneModel.addAccountToBlackList(app, "SN0002", 2);
        DMVPhoneModel.addAccountToBlackList(app, "SN9999", 2);
        waitFor("blacklist", () -> DMVPhoneModel.getBlackList(app).size() == 2);
        idle(200);
        DMVPhoneModel.removeAccountFromBlackList(app, "SN0001");
        assertEquals(List.of("SN0002"), DMVPhoneModel.getBlackList(app));
    }
}
