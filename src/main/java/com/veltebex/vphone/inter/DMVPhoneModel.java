/*
 * Static facade over the DMVPhoneManager singleton: each method makes one call to getInstance()
 * and forwards to one manager method. Some methods fill in default arguments or translate names on
 * the way, and most return the manager's result unchanged. The facade holds no state of its own.
 * Methods are grouped into setup, call, message, video, door, snapshot, service and call-strategy
 * sections. Deprecated overloads still work by delegating to other manager methods.
 */
package com.veltebex.vphone.inter;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.veltebex.vphone.config.DMErrorReturn;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.util.AppLogger;
import com.thinmoo.toppush.core.TopPushIntentService;

import java.util.List;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class DMVPhoneModel {

    /******************************** Basic ********************************/
    public static int initDMVPhoneSDK(Context context) {
        // The return value is the constant SUCCESS, not a result taken from the manager.
        DMVPhoneManager.getInstance().init(context);
        return DMErrorReturn.SUCCESS;
    }

    public static int initDMVPhoneSDK(Context context, String appName) {
        // Same as the one-argument form, but passes appName through initWithAppName.
        DMVPhoneManager.getInstance().initWithAppName(context, appName);
        return DMErrorReturn.SUCCESS;
    }

    public static int initDMVPhoneSDK(Context context, String appName, boolean hasSurface, boolean autoAnswer) {
        // Passes the surface and auto-answer flags along with appName; the return value is again
        // fixed.
        DMVPhoneManager.getInstance().initWithOptions(context, appName, hasSurface, autoAnswer);
        return DMErrorReturn.SUCCESS;
    }

    public static void initState() {
        // Only forwards to configureVideo; nothing is returned.
        DMVPhoneManager.getInstance().configureVideo();
    }

    public static String getVersion() {
        // Hard-coded SDK version string.
        return "2.0.6";
    }

    public static void setLogSwitch(boolean logEnabled) {
        // Switches AppLogger output on or off for the whole process.
        AppLogger.setEnabled(logEnabled);
    }

    @Deprecated
    public static int loginVPhoneServer(String voipAccount, String voipPassword, Context context, DMModelCallBack.DMCallback callback) {
        // Older login taking VoIP credentials directly; the newer overload below adds accountType.
        return DMVPhoneManager.getInstance().loginWithVoip(voipAccount, voipPassword, context, callback);
    }

    public static int loginVPhoneServer(String account, String password, int accountType, Context context, DMModelCallBack.DMCallback callback) {
        // Returns the manager's code for the login attempt.
        return DMVPhoneManager.getInstance().loginWithAccount(account, password, accountType, context, callback);
    }

    public static void exit() {
        // Logs out through the manager.
        DMVPhoneManager.getInstance().logout();
    }

    /******************************** Call ********************************/
    @Deprecated
    public static int callAccount(String account, String displayName) {
        // Oldest call form: a VoIP account and a display name, with no call mode.
        return DMVPhoneManager.getInstance().callVoipAccount(account, displayName);
    }

    @Deprecated
    public static int callAccount(String account, int callMode) {
        // Call mode only, with no context and no display name.
        return DMVPhoneManager.getInstance().startCall(account, callMode);
    }

    @Deprecated
    public static int callAccount(String account, int callMode, Context context) {
        // Same as the four-argument form with displayName null.
        return DMVPhoneManager.getInstance().startCallWithName(account, callMode, context, null);
    }

    public static int callAccount(String account, int callMode, Context context, String displayName) {
        // Full call form: account, mode, context and display name all reach startCallWithName.
        return DMVPhoneManager.getInstance().startCallWithName(account, callMode, context, displayName);
    }

    public static void answerCall() {
        // Accepting returns nothing, while refusing returns the manager's code.
        DMVPhoneManager.getInstance().acceptIncomingCall();
    }

    public static int refuseCall() {
        return DMVPhoneManager.getInstance().refuseCall();
    }

    public static void sendTextMessage(Context context, String account, String text, int accountType) {
        // The facade takes account before text, but the manager receives text before account; the
        // swap happens here.
        DMVPhoneManager.getInstance().sendTextMessage(context, text, account, accountType);
    }

    public static boolean isMicroMuted() {
        return DMVPhoneManager.getInstance().isMicMuted();
    }

    public static void muteMicro(boolean mute) {
        DMVPhoneManager.getInstance().setMicMuted(mute);
    }

    public static void enableSpeaker(boolean enable) {
        DMVPhoneManager.getInstance().setSpeakerEnabled(enable);
    }

    public static boolean isSpeakerEnable() {
        return DMVPhoneManager.getInstance().isSpeakerEnabled();
    }

    public static boolean hasOutgoingCall() {
        // These two checks report outgoing and incoming calls separately.
        return DMVPhoneManager.getInstance().hasOutgoingCall();
    }

    public static boolean hasIncomingCall() {
        return DMVPhoneManager.getInstance().hasIncomingCall();
    }

    /******************************** Message ********************************/
    public static void addMsgListener(DMPhoneMsgListener listener) {
        // Message listeners are registered with the manager itself; this facade keeps no list of
        // its own.
        DMVPhoneManager.getInstance().addMsgListener(listener);
    }

    public static void removeMsgListener(DMPhoneMsgListener listener) {
        DMVPhoneManager.getInstance().removeMsgListener(listener);
    }

    public static void addLoginCallBack(DMModelCallBack.DMCallback callback) {
        DMVPhoneManager.getInstance().addCallback(callback);
    }

    public static void removeLoginCallBack(DMModelCallBack.DMCallback callback) {
        DMVPhoneManager.getInstance().removeCallback(callback);
    }

    public static void addHandleListener(DMModelCallBack.DMHandleListener listener) {
        DMVPhoneManager.getInstance().addHandleListener(listener);
    }

    public static void addCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        DMVPhoneManager.getInstance().addCallStateListener(listener);
    }

    public static void removeCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        DMVPhoneManager.getInstance().removeCallStateListener(listener);
    }

    /******************************** Video ********************************/
    public static int enableVideo(Context context, boolean videoEnabled) {
        // Returns the manager's code for the video switch.
        return DMVPhoneManager.getInstance().setVideoEnabled(context, videoEnabled);
    }

    public static void setVideoWindow(AndroidVideoWindowImpl videoWindow) {
        // The render window type comes from the media stream library this SDK imports.
        DMVPhoneManager.getInstance().setVideoWindow(videoWindow);
    }

    public static void setPreviewWindow(SurfaceView previewWindow) {
        DMVPhoneManager.getInstance().setPreviewWindow(previewWindow);
    }

    public static void onVideoDestroy() {
        // These three video hooks map to releaseVideo, resumeVideo and pauseVideo.
        DMVPhoneManager.getInstance().releaseVideo();
    }

    public static void onVideoResume() {
        DMVPhoneManager.getInstance().resumeVideo();
    }

    public static void onVideoPause() {
        DMVPhoneManager.getInstance().pauseVideo();
    }

    public static int setVideoSize(String videoSize, Context context) {
        return DMVPhoneManager.getInstance().setVideoSize(videoSize, context);
    }

    public static int setCameraId(int cameraId, Context context) {
        return DMVPhoneManager.getInstance().setCameraId(cameraId, context);
    }

    public static int setCodecMime(String mime, Context context) {
        // The facade name setCodecMime maps to the manager's setVideoCodec.
        return DMVPhoneManager.getInstance().setVideoCodec(mime, context);
    }

    public static int setVideoRotation(int rotation, Context context) {
        return DMVPhoneManager.getInstance().setVideoRotation(rotation, context);
    }

    public static void addPushIntentService(Class<? extends TopPushIntentService> serviceClazz) {
        // Hands the push service class to the manager's registerPush.
        DMVPhoneManager.getInstance().registerPush(serviceClazz);
    }

    public static int fixZOrder(SurfaceView videoRender, SurfaceView videoCapture) {
        // fixZOrder maps to setVideoSurfaces, passing render and then capture, and returns its
        // code.
        return DMVPhoneManager.getInstance().setVideoSurfaces(videoRender, videoCapture);
    }

    public static VideoDeviceEntity getCurConnDevice() {
        // Returns whatever entity the manager's findOrCreateDevice gives.
        return DMVPhoneManager.getInstance().findOrCreateDevice();
    }

    public static void zoomVideo(float zoomFactor, float focusX, float focusY) {
        DMVPhoneManager.getInstance().zoomVideo(zoomFactor, focusX, focusY);
    }

    /******************************** Door ********************************/
    public static int openDoor() {
        // Returns the manager's result code for the door request.
        return DMVPhoneManager.getInstance().openDoor();
    }

    @Deprecated
    public static void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        // Stores the activity class in the manager through setActivityClass.
        DMVPhoneManager.getInstance().setActivityClass(activity);
    }

    /******************************** Snapshot ********************************/
    public static String takeSnapshot(Context context) {
        // The snapshot overloads replace a missing directory or file name with "", so all three
        // reach the same manager method; for example, takeSnapshot(ctx, "pics") becomes
        // takeSnapshot(ctx, "pics", "").
        return DMVPhoneManager.getInstance().takeSnapshot(context, "", "");
    }

    public static String takeSnapshot(Context context, String picDirName) {
        return DMVPhoneManager.getInstance().takeSnapshot(context, picDirName, "");
    }

    public static String takeSnapshot(Context context, String picDirName, String picName) {
        return DMVPhoneManager.getInstance().takeSnapshot(context, picDirName, picName);
    }

    /******************************** Service ********************************/
    public static void startDMService(Context context) {
        DMVPhoneManager.getInstance().startLinphoneService(context);
    }

    public static int setExpire(int seconds) {
        // setExpire maps to setKeepalivePeriod and returns its code.
        return DMVPhoneManager.getInstance().setKeepalivePeriod(seconds);
    }

    /******************************** Call Strategy ********************************/
    public static int enableCallPreview(boolean enable, Context context) {
        // enableCallPreview maps to the manager's setCallReminder.
        return DMVPhoneManager.getInstance().setCallReminder(enable, context);
    }

    public static List<String> getBlackList(Context context) {
        // The blacklist methods map to getDeviceList, addDevice and removeDevice. Adding takes sn
        // and accountType, while removing is keyed by deviceId alone.
        return DMVPhoneManager.getInstance().getDeviceList(context);
    }

    public static void addAccountToBlackList(Context context, String sn, int accountType) {
        DMVPhoneManager.getInstance().addDevice(context, sn, accountType);
    }

    public static void removeAccountFromBlackList(Context context, String deviceId) {
        DMVPhoneManager.getInstance().removeDevice(context, deviceId);
    }

    public static String getDisplayName(Context context) {
        // getDisplayName maps to the manager's getDeviceName.
        return DMVPhoneManager.getInstance().getDeviceName(context);
    }

}
