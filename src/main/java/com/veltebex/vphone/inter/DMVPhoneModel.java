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
        DMVPhoneManager.getInstance().init(context);
        return DMErrorReturn.SUCCESS;
    }

    public static int initDMVPhoneSDK(Context context, String resourceDir) {
        DMVPhoneManager.getInstance().initWithAppName(context, resourceDir);
        return DMErrorReturn.SUCCESS;
    }

    public static int initDMVPhoneSDK(Context context, String resourceDir, boolean needVideo, boolean enableDebugLog) {
        DMVPhoneManager.getInstance().initWithOptions(context, resourceDir, needVideo, enableDebugLog);
        return DMErrorReturn.SUCCESS;
    }

    public static void initState() {
        DMVPhoneManager.getInstance().configureVideo();
    }

    public static String getVersion() {
        return "2.0.6";
    }

    public static void setLogSwitch(boolean logEnabled) {
        AppLogger.setEnabled(logEnabled);
    }

    @Deprecated
    public static int loginVPhoneServer(String serverKey, String deviceId, Context context, DMModelCallBack.DMCallback callback) {
        return DMVPhoneManager.getInstance().loginWithVoip(serverKey, deviceId, context, callback);
    }

    public static int loginVPhoneServer(String host, String port, int transportType, Context context, DMModelCallBack.DMCallback callback) {
        return DMVPhoneManager.getInstance().loginWithAccount(host, port, transportType, context, callback);
    }

    public static void exit() {
        DMVPhoneManager.getInstance().logout();
    }

    /******************************** Call ********************************/
    @Deprecated
    public static int callAccount(String account, String displayName) {
        return DMVPhoneManager.getInstance().callVoipAccount(account, displayName);
    }

    @Deprecated
    public static int callAccount(String account, int port) {
        return DMVPhoneManager.getInstance().startCall(account, port);
    }

    @Deprecated
    public static int callAccount(String account, int port, Context activity) {
        return DMVPhoneManager.getInstance().startCallWithName(account, port, activity, null);
    }

    public static int callAccount(String account, int port, Context activity, String displayName) {
        return DMVPhoneManager.getInstance().startCallWithName(account, port, activity, displayName);
    }

    public static void answerCall() {
        DMVPhoneManager.getInstance().acceptIncomingCall();
    }

    public static int refuseCall() {
        return DMVPhoneManager.getInstance().refuseCall();
    }

    public static void sendTextMessage(Context context, String account, String text, int seconds) {
        DMVPhoneManager.getInstance().sendTextMessage(context, text, account, seconds);
    }

    public static boolean isMicroMuted() {
        return DMVPhoneManager.getInstance().isMicMuted2();
    }

    public static void muteMicro(boolean mute) {
        DMVPhoneManager.getInstance().setMicMuted(mute);
    }

    public static void enableSpeaker(boolean enable) {
        DMVPhoneManager.getInstance().setSpeakerEnabled(enable);
    }

    public static boolean isSpeakerEnable() {
        return DMVPhoneManager.getInstance().isSpeakerEnabled2();
    }

    public static boolean hasOutgoingCall() {
        return DMVPhoneManager.getInstance().hasOutgoingCall();
    }

    public static boolean hasIncomingCall() {
        return DMVPhoneManager.getInstance().hasIncomingCall();
    }

    /******************************** Message ********************************/
    public static void addMsgListener(DMPhoneMsgListener listener) {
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
    public static int enableVideo(Context type, boolean videoEnabled) {
        return DMVPhoneManager.getInstance().setVideoEnabled(type, videoEnabled);
    }

    public static void setVideoWindow(AndroidVideoWindowImpl videoWindow) {
        DMVPhoneManager.getInstance().setVideoWindow(videoWindow);
    }

    public static void setPreviewWindow(SurfaceView previewWindow) {
        DMVPhoneManager.getInstance().setPreviewWindow(previewWindow);
    }

    public static void onVideoDestroy() {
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

    public static int setCameraId(int type, Context context) {
        return DMVPhoneManager.getInstance().setCameraId(type, context);
    }

    public static int setCodecMime(String mime, Context context) {
        return DMVPhoneManager.getInstance().setVideoCodec(mime, context);
    }

    public static int setVideoRotation(int rotation, Context context) {
        return DMVPhoneManager.getInstance().setVideoRotation(rotation, context);
    }

    public static void addPushIntentService(Class<? extends TopPushIntentService> serviceClazz) {
        DMVPhoneManager.getInstance().registerPush(serviceClazz);
    }

    public static int fixZOrder(SurfaceView videoPreview, SurfaceView videoCapture) {
        return DMVPhoneManager.getInstance().setVideoSurfaces(videoPreview, videoCapture);
    }

    public static VideoDeviceEntity getCurConnDevice() {
        return DMVPhoneManager.getInstance().findOrCreateDevice();
    }

    public static void zoomVideo(float zoomFactor, float focusX, float focusY) {
        DMVPhoneManager.getInstance().zoomVideo(zoomFactor, focusX, focusY);
    }

    /******************************** Door ********************************/
    public static int openDoor() {
        return DMVPhoneManager.getInstance().openDoor();
    }

    @Deprecated
    public static void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        DMVPhoneManager.getInstance().setActivityClass(activity);
    }

    /******************************** Snapshot ********************************/
    public static String takeSnapshot(Context context) {
        return DMVPhoneManager.getInstance().takeSnapshot2(context, "", "");
    }

    public static String takeSnapshot(Context context, String picDirName) {
        return DMVPhoneManager.getInstance().takeSnapshot2(context, picDirName, "");
    }

    public static String takeSnapshot(Context context, String picDirName, String picName) {
        return DMVPhoneManager.getInstance().takeSnapshot2(context, picDirName, picName);
    }

    /******************************** Service ********************************/
    public static void startDMService(Context context) {
        DMVPhoneManager.getInstance().startLinphoneService(context);
    }

    public static int setExpire(int seconds) {
        return DMVPhoneManager.getInstance().setKeepalivePeriod(seconds);
    }

    /******************************** Call Strategy ********************************/
    public static int enableCallPreview(boolean enable, Context context) {
        return DMVPhoneManager.getInstance().setCallReminder(enable, context);
    }

    public static List<String> getBlackList(Context context) {
        return DMVPhoneManager.getInstance().getDeviceList(context);
    }

    public static void addAccountToBlackList(Context context, String accountJson, int action) {
        DMVPhoneManager.getInstance().addDevice(context, accountJson, action);
    }

    public static void removeAccountFromBlackList(Context context, String deviceId) {
        DMVPhoneManager.getInstance().saveLocalValue(context, deviceId);
    }

    public static String getDisplayName(Context context) {
        return DMVPhoneManager.getInstance().getDeviceName(context);
    }

}
