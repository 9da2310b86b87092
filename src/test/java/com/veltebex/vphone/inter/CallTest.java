/*
 * Tests the call, messaging, audio and video entry points of DMVPhoneModel against the fake SIP
 * core and HTTP server that the base class provides. Most tests log in first and often wait for
 * the whitelist that maps voip accounts to device serials. They then drive a remote call, message
 * or DTMF digit through core() and check return codes, engine state, messages sent to remote
 * accounts and requests that reached the server. The heard list is filled by the listener in the
 * order its callbacks fire. KEY is the suffix that every ControlDevice message built here carries.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.veltebex.vphone.SdkTestBase;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.util.PreferenceHelper;

import org.junit.Test;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CallTest extends SdkTestBase {
    /**
     * A ControlDevice string that ends in any other suffix is handed to listeners as plain text,
     * not as a control code.
     */
    private static final String KEY = ":38B86E8C58EA5F1A";
    /**
     * Each callback is recorded as a short tag, so one list comparison checks both order and
     * content. Control callbacks record only the code, not the message text.
     */
    private final List<String> heard = new ArrayList<>();
    private final DMPhoneMsgListener listener = new DMPhoneMsgListener() {
        public void messageReceived(String msg) { heard.add("text " + msg); }
        public void controlMsgReceived(int code, String msg) { heard.add("control " + code); }
        public void onCallPreviewMsgReceived(VideoDeviceEntity device) { heard.add("preview"); }
        public void dtmfMsgReceived(int dtmf) { heard.add("dtmf " + dtmf); }
    };

    /**
     * Logs in and waits until voip account 2002 has a stored serial, which marks the whitelist as
     * loaded. It then makes the fake core receive a call from the given account on the local SIP
     * port and returns that call.
     */
    private LinphoneCall loggedInWithIncomingCall(String voip) {
        assertEquals(0, login(ACCOUNT, PASSWORD));
        waitFor("whitelist", () -> !"".equals(PreferenceHelper.getDeviceSn("2002", app)));
        return core().remoteCall("sip:" + voip + "@127.0.0.1:55060");
    }

    @Test
    public void callDeviceThroughTheServer() {
        // The same request returns a code that depends on setup: 805 before init, 806 after init,
        // 820 once marked logged in but before the service starts, and 0 once the service runs.
        assertEquals(805, DMVPhoneModel.callAccount("SN0001", 2, app, "Me"));
        init();
        assertEquals(806, DMVPhoneModel.callAccount("SN0001", 2));
        // Sets the logged-in flag directly, so the next call gets past the login check without a
        // real server login.
        GlobalState.setLoggedIn(true, app);
        assertEquals(820, DMVPhoneModel.callAccount("SN0001", 2, app));
        startService();
        // With the service running, serial SN0001 resolves to voip account 2001. That account is
        // dialled and sent a ControlDevice type 4 message with the caller's own voip account and
        // the display name Me.
        assertEquals(0, DMVPhoneModel.callAccount("SN0001", 2, app, "Me"));
        waitFor("outgoing call", () -> core().getCalls().length == 1);
        assertEquals("sip:2001@127.0.0.1:55060", core().getCalls()[0].getRemoteContact());
        assertTrue(sentTo("2001").contains("ControlDevice:4:" + DMVPhoneManager.getInstance().getVoipAccount() + ":Me" + KEY));
        assertTrue(DMVPhoneModel.hasOutgoingCall());
        assertFalse(DMVPhoneModel.hasIncomingCall());

        // A second request while a call is active still reaches the server, making two requests,
        // but places no new SIP call, so the count stays at one after a short idle.
        DMVPhoneModel.callAccount("SN9999", 2, app, "Me");
        waitFor("answer", () -> server.requests().size() == 2);
        idle(100);
        assertEquals(1, core().getCalls().length);
    }

    @Test
    public void callVoipAccountDirectly() {
        login(ACCOUNT, PASSWORD);
        server.clearRequests();
        // A plain voip account is dialled directly. Exactly one message goes to 2002 and the
        // server log, cleared after login, stays empty.
        assertEquals(0, DMVPhoneModel.callAccount("2002", "Me"));
        assertEquals("sip:2002@127.0.0.1:55060", core().getCurrentCall().getRemoteContact());
        assertEquals(1, sentTo("2002").size());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void callStatesReachListenersOnTheMainThread() {
        List<String> states = new ArrayList<>();
        // The assert inside the listener fails the test if any state callback runs off the main
        // looper.
        DMModelCallBack.DMCallStateListener l = (state, from) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            states.add(state + " " + from);
        };
        DMVPhoneModel.addCallStateListener(l);
        LinphoneCall call = loggedInWithIncomingCall("2001");
        core().terminateCall(call);
        // Terminating an incoming call reports three states in this order, each tagged with the
        // caller's account.
        assertEquals(List.of("IncomingReceived 2001", "CallEnd 2001", "CallReleased 2001"), states);
        DMVPhoneModel.removeCallStateListener(l);
        // After the listener is removed, a new incoming call must not add a fourth entry.
        core().remoteCall("sip:2001@127.0.0.1");
        assertEquals(3, states.size());
    }

    @Test
    public void answerAcceptsTheIncomingCallAndReportsIt() {
        LinphoneCall call = loggedInWithIncomingCall("2001");
        assertTrue(DMVPhoneModel.hasIncomingCall());
        assertFalse(DMVPhoneModel.hasOutgoingCall());
        // Answering takes the call straight to StreamsRunning. The server then gets event 204 for
        // the caller's serial, with no 206 event.
        DMVPhoneModel.answerCall();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        waitFor("events", () -> requested("/event", "event_type", "204"));
        assertTrue(requested("/event", "dev_sn", "SN0001"));
        assertFalse(requested("/event", "event_type", "206"));
    }

    @Test
    public void incomingCallIsAnsweredAtOnceOrLaunchesTheActivity() {
        // Without auto-accept, an incoming call stays in IncomingReceived and starts the activity
        // set here.
        DMVPhoneModel.setActivityToLaunchOnIncomingReceived(Activity.class);
        LinphoneCall call = loggedInWithIncomingCall("2001");
        assertEquals(LinphoneCall.State.IncomingReceived, call.getState());
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        core().terminateCall(call);
        // Re-initialising with the auto-accept flag (the fourth argument) set to true makes the
        // next incoming call reach StreamsRunning without answerCall.
        DMVPhoneModel.initDMVPhoneSDK(app, "Demo", true, true);
        LinphoneCall second = core().remoteCall("sip:2002@127.0.0.1");
        assertEquals(LinphoneCall.State.StreamsRunning, second.getState());
    }

    @Test
    public void blacklistedCallerIsRefused() {
        login(ACCOUNT, PASSWORD);
        // Blacklisting serial SN0002 with type 2 blocks its voip account 2002. That call is
        // released at once and a ControlDevice type 5 message naming 2002 goes back to it, while a
        // call from 2001 still rings.
        DMVPhoneModel.addAccountToBlackList(app, "SN0002", 2);
        waitFor("blacklist", () -> DMVPhoneModel.getBlackList(app).contains("SN0002"));
        LinphoneCall call = core().remoteCall("sip:2002@127.0.0.1");
        assertEquals(LinphoneCall.State.CallReleased, call.getState());
        assertTrue(sentTo("2002").contains("ControlDevice:5:2002" + KEY));
        assertEquals(LinphoneCall.State.IncomingReceived, core().remoteCall("sip:2001@127.0.0.1").getState());
    }

    @Test
    public void refuseHangsUpAndTellsTheCaller() {
        // refuseCall returns 805 before init and 820 after init until the service is started.
        assertEquals(805, DMVPhoneModel.refuseCall());
        init();
        assertEquals(820, DMVPhoneModel.refuseCall());
        startService();
        LinphoneCall call = loggedInWithIncomingCall("2001");
        assertEquals(0, DMVPhoneModel.refuseCall());
        assertEquals(LinphoneCall.State.CallReleased, call.getState());
        assertTrue(sentTo("2001").contains("ControlDevice:5:2001" + KEY));
        // Refusing also reports event 207 to the server.
        waitFor("hangup event", () -> requested("/event", "event_type", "207"));

        DMVPhoneModel.callAccount("2002", "Me");
        LinphoneCall outgoing = core().getCurrentCall();
        // refuseCall also ends an outgoing call that the app placed itself.
        DMVPhoneModel.refuseCall();
        assertEquals(LinphoneCall.State.CallReleased, outgoing.getState());
    }

    @Test
    public void openDoorInACall() {
        login(ACCOUNT, PASSWORD);
        waitFor("whitelist", () -> !"".equals(PreferenceHelper.getDeviceSn("2001", app)));
        // With no call in progress openDoor returns 807. During a call from 2001 it sends
        // ControlDevice:1:5 to the caller and posts remote_control for the caller's serial SN0001.
        assertEquals(807, DMVPhoneModel.openDoor());
        core().remoteCall("sip:2001@127.0.0.1");
        assertEquals(0, DMVPhoneModel.openDoor());
        assertTrue(sentTo("2001").contains("ControlDevice:1:5" + KEY));
        waitFor("remote control", () -> requested("/remote_control", "dev_sn", "SN0001"));
    }

    @Test
    public void textMessagesGoToTheDevicesVoipAccount() {
        login(ACCOUNT, PASSWORD);
        // Serial SN0002 is mapped to voip account 2002 through the whitelist, so the text is sent
        // to 2002.
        DMVPhoneModel.sendTextMessage(app, "SN0002", "hello", 2);
        waitFor("message", () -> sentTo("2002").contains("hello"));
    }

    @Test
    public void receivedMessagesReachListeners() {
        DMVPhoneModel.addMsgListener(listener);
        login(ACCOUNT, PASSWORD);
        LinphoneCore lc = core();
        lc.remoteMessage("sip:2001@127.0.0.1", "hi");
        lc.remoteMessage("sip:2001@127.0.0.1", "ControlDevice:1:5" + KEY);
        lc.remoteMessage("sip:2001@127.0.0.1", "ControlDevice:3" + KEY);
        // A type 4 body is the caller's display name, and the name may itself contain colons, so
        // Front:Gate is stored whole and read back by getDisplayName. A DTMF digit is recorded,
        // and a type 5 message from the caller releases its call and is reported as control 5.
        lc.remoteMessage("sip:2005@127.0.0.1", "ControlDevice:4:2005:Front:Gate" + KEY);
        LinphoneCall call = lc.remoteCall("sip:2005@127.0.0.1");
        assertEquals("Front:Gate", DMVPhoneModel.getDisplayName(app));
        lc.remoteDtmf(call, 5);
        lc.remoteMessage("sip:2005@127.0.0.1", "ControlDevice:5:2005" + KEY);
        assertEquals(LinphoneCall.State.CallReleased, call.getState());
        assertEquals(List.of("text hi", "control 1", "control 3", "dtmf 5", "control 5"), heard);

        heard.clear();
        // Malformed control messages: a non-numeric code, too few or too many fields for codes 1
        // and 3, an empty type 4 body, and the unknown code 9. None of them may reach a listener.
        for (String bad : new String[]{"ControlDevice:x:5" + KEY, "ControlDevice:1" + KEY, "ControlDevice:1:5:6" + KEY,
                "ControlDevice:3:4" + KEY, "ControlDevice:4::" + KEY, "ControlDevice:9:1:2" + KEY}) {
            lc.remoteMessage("sip:2001@127.0.0.1", bad);
        }
        assertTrue(heard.isEmpty());
        // Same shape with a different suffix, so the message is delivered as text.
        lc.remoteMessage("sip:2001@127.0.0.1", "ControlDevice:1:5:OTHER");
        assertEquals(List.of("text ControlDevice:1:5:OTHER"), heard);

        // After removal, a new message leaves the list at its single entry.
        DMVPhoneModel.removeMsgListener(listener);
        lc.remoteMessage("sip:2001@127.0.0.1", "hi");
        assertEquals(1, heard.size());
    }

    @Test
    public void audioSettingsReachTheEngine() {
        login(ACCOUNT, PASSWORD);
        // Each setting is checked both through the model getter and on the engine.
        DMVPhoneModel.muteMicro(true);
        DMVPhoneModel.enableSpeaker(true);
        assertTrue(DMVPhoneModel.isMicroMuted() && core().isMicMuted());
        assertTrue(DMVPhoneModel.isSpeakerEnable() && core().isSpeakerEnabled());
        DMVPhoneModel.muteMicro(false);
        assertFalse(DMVPhoneModel.isMicroMuted());
    }

    @Test
    public void videoSettingsAreCheckedStoredAndApplied() {
        // Invalid values are rejected even before init. An unknown size name returns 804, camera
        // ids 11 and -1 return 802, an unsupported codec returns 808, and rotations 361 and -1
        // return 803. Valid values return 0 and are applied once login creates the engine.
        assertEquals(804, DMVPhoneModel.setVideoSize("4k", app));
        assertEquals(802, DMVPhoneModel.setCameraId(11, app));
        assertEquals(802, DMVPhoneModel.setCameraId(-1, app));
        assertEquals(808, DMVPhoneModel.setCodecMime("H265", app));
        assertEquals(803, DMVPhoneModel.setVideoRotation(361, app));
        assertEquals(803, DMVPhoneModel.setVideoRotation(-1, app));
        assertEquals(0, DMVPhoneModel.setVideoSize("vga", app));
        assertEquals(0, DMVPhoneModel.setCameraId(1, app));
        assertEquals(0, DMVPhoneModel.setCodecMime("H264", app));
        assertEquals(0, DMVPhoneModel.setVideoRotation(90, app));
        login(ACCOUNT, PASSWORD);
        LinphoneCore lc = core();
        assertEquals("vga", lc.getPreferredVideoSizeName());
        assertEquals(1, lc.getVideoDevice());
        assertEquals(90, lc.getDeviceRotation());
        // Only payload types whose mime matches the chosen codec are enabled.
        for (PayloadType pt : lc.getVideoCodecs()) {
            assertEquals(pt.getMime().equals("H264"), lc.isPayloadTypeEnabled(pt));
        }
        // After login, the engine starts and accepts video automatically.
        assertTrue(lc.getVideoAutoInitiatePolicy() && lc.getVideoAutoAcceptPolicy());

        // An empty codec name and rotation 360 followed by initState leave the first video codec
        // enabled and the rotation at 90.
        DMVPhoneModel.setCodecMime("", app);
        DMVPhoneModel.setVideoRotation(360, app);
        DMVPhoneModel.initState();
        assertTrue(lc.isPayloadTypeEnabled(lc.getVideoCodecs()[0]));
        assertEquals(90, lc.getDeviceRotation());

        // Disabling video turns off both auto-initiate and video on the engine. Enabling it again
        // during a call leaves video off.
        assertEquals(0, DMVPhoneModel.enableVideo(app, false));
        assertFalse(lc.getVideoAutoInitiatePolicy() || lc.isVideoEnabled());
        lc.remoteCall("sip:2001@127.0.0.1");
        DMVPhoneModel.enableVideo(app, true);
        assertFalse(lc.isVideoEnabled());
    }

    @Test
    public void videoWindowsReachTheEngine() {
        // render is a GL surface and preview a plain one. fixZOrder returns 806 after init but
        // before login, and 0 during a call.
        SurfaceView render = new GLSurfaceView(app);
        SurfaceView preview = new SurfaceView(app);
        init();
        assertEquals(806, DMVPhoneModel.fixZOrder(render, preview));
        LinphoneCall call = loggedInWithIncomingCall("2001");
        assertEquals(0, DMVPhoneModel.fixZOrder(render, preview));
        LinphoneCore lc = core();
        // Simulated surface creation hands both views to the engine, and the preview view itself
        // becomes the preview window.
        surface(render, true);
        surface(preview, true);
        assertTrue(lc.getVideoWindow() != null && lc.getPreviewWindow() == preview);
        // Pausing clears the video window and resuming restores it. Destroying the preview surface
        // clears the preview window.
        DMVPhoneModel.onVideoPause();
        assertTrue(lc.getVideoWindow() == null);
        DMVPhoneModel.onVideoResume();
        assertTrue(lc.getVideoWindow() != null);
        surface(preview, false);
        assertTrue(lc.getPreviewWindow() == null);
        // Zoom factor and centre coordinates reach the current call unchanged.
        DMVPhoneModel.zoomVideo(2f, 0.25f, 0.75f);
        assertArrayEquals(new float[]{2f, 0.25f, 0.75f}, call.getZoom(), 0f);
        // After destroy, the SDK's callbacks are gone from the render holder and only the view's
        // own callback remains.
        DMVPhoneModel.onVideoDestroy();
        assertEquals(List.of(render), new ArrayList<>(holder(render).getCallbacks()));
    }

    /**
     * Robolectric's fake holder for the view keeps the registered callbacks, so tests can invoke
     * them by hand.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
    }

    /**
     * Calls surfaceCreated or surfaceDestroyed on every callback except the view itself, which is
     * registered on its own holder. Looping over a copy lets a callback unregister itself during
     * the loop.
     */
    private static void surface(SurfaceView view, boolean created) {
        for (android.view.SurfaceHolder.Callback c : new ArrayList<>(holder(view).getCallbacks())) {
            if (c == view) {
                continue;
            } else if (created) {
                c.surfaceCreated(holder(view));
            } else {
                c.surfaceDestroyed(holder(view));
            }
        }
    }

    @Test
    public void snapshotDuringACall() {
        assertEquals(0, login(ACCOUNT, PASSWORD));
        // With no call in progress, takeSnapshot returns an empty string whether or not external
        // storage is mounted.
        assertEquals("", DMVPhoneModel.takeSnapshot(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("", DMVPhoneModel.takeSnapshot(app));
        core().remoteCall("sip:2001@127.0.0.1:55060");
        // During a call, the default path is a non-empty JPEG in the cache directory whose name
        // starts with capture.
        String path = DMVPhoneModel.takeSnapshot(app);
        assertTrue(path.startsWith(app.getCacheDir() + "/capture") && path.endsWith(".jpg"));
        assertTrue(new File(path).length() > 0);
        File dir = new File(app.getFilesDir(), "pics");
        // The overload that takes a directory and a file name returns exactly that path.
        assertEquals(new File(dir, "door.jpg").toString(), DMVPhoneModel.takeSnapshot(app, dir.toString(), "door.jpg"));
    }
}
