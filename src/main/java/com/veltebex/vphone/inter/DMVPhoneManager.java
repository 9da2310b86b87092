/*
 * Singleton that drives a video door-phone client on top of the Linphone SIP stack. It initialises
 * the SDK only when running in the app's main process, turns an app login into SIP credentials
 * over HTTP, starts the Linphone service, and registers a SIP account once that service reports
 * ready. It also places and answers calls, sends door commands, and parses chat-based control
 * messages. Login runs loginWithAccount → fetchVoipAccount → startSession → StartupThread →
 * saveAccount, and the registration listener reports the outcome through notifyResult on the main
 * thread. Credentials are kept both in fields and in preferences, and the getters refill an empty
 * field from preferences. A main-looper Handler runs deferred work keyed by message codes 0 and
 * 26–29, and a timestamp-keyed map keeps recent call previews for about 19.5 seconds.
 */
package com.veltebex.vphone.inter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.veltebex.vphone.R;
import com.veltebex.vphone.activity.DMPreviewActivity;
import com.veltebex.vphone.dispatch.MainThreadDispatcher;
import com.veltebex.vphone.dispatch.callback.Callback;
import com.veltebex.vphone.inter.DMModelCallBack.DMCallStateListener;
import com.veltebex.vphone.inter.DMModelCallBack.DMCallback;
import com.veltebex.vphone.inter.DMModelCallBack.DMHandleListener;
import com.veltebex.vphone.inter.DMModelCallBack.DMMsgListener;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.AppUtils;
import com.veltebex.vphone.util.HttpRequests;
import com.veltebex.vphone.util.NotificationHelper;
import com.veltebex.vphone.util.PreferenceHelper;
import com.veltebex.vphone.util.ToastUtil;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.config.DMErrorReturn;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.entity.network.Response;
import com.veltebex.vphone.entity.network.VoipEntity;
import com.veltebex.vphone.entity.network.WhiteUserEntity;
import com.veltebex.vphone.exception.DMException;
import com.thinmoo.httplib.IHttpListener;
import com.thinmoo.toppush.core.TopPushIntentService;
import com.thinmoo.toppush.core.TopPushManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.core.DMVPhoneCoreListenerBase;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * VPhone SDK 核心管理类。
 */
public final class DMVPhoneManager {

    /**
     * Static default name. Each init method overwrites it, and getAppLabel falls back to the
     * current value when the package label cannot be loaded.
     */
    private static String appName = "MVDPDemo";
    /**
     * Set by checkMainProcess during init. Otherwise getContext fills it lazily from
     * AppUtils.getApplication().
     */
    private Context context = null;
    /**
     * Cached app login account. getLoginAccount reloads it from preferences whenever it is null or
     * empty, so a cleared field does not lose the stored value.
     */
    private String loginAccount = null;
    private String password = null;
    /**
     * Account type sent with loginVoip and queryWhiteUser. It defaults to 1 until loginWithAccount
     * supplies one.
     */
    private int accountType = 1;

    /**
     * SIP username and password. They come either from the server reply in fetchVoipAccount or
     * directly from loginWithVoip, and both paths also persist them to preferences.
     */
    private String voipAccount = null;
    private String voipPassword = null;

    /**
     * Filled lazily from LinphonePreferences.instance() by setVideoEnabled and configureVideo,
     * whichever runs first.
     */
    private LinphonePreferences preferences;
    private List<DMCallStateListener> callStateListeners = new ArrayList<>();// 通话状态监听器
    private List<DMHandleListener> handleListeners = new ArrayList<>();// 把手状态监听器
    /**
     * Every DMCallback added here receives every result code that notifyResult emits, including
     * the in-progress ones.
     */
    private List<DMCallback> callbacks = new ArrayList<>();// 结果回调
    /**
     * One-shot callback for the current login attempt. It receives only a final result (success,
     * or one of the listed failures) and is then cleared, either at once or by handler message 29.
     */
    private DMCallback pendingCallback = null;
    private List<DMMsgListener> msgListeners = new ArrayList<>();// 消息监听器

    private String peerAccount;
    /**
     * Last chat room opened by sendChatMessage. It is kept in this field between sends.
     */
    private LinphoneChatRoom chatRoom;
    /**
     * Set when callListener sees IncomingReceived, and cleared on CallEnd or CallReleased. While
     * true, startServiceIfNeeded and the live part of setVideoEnabled do nothing.
     */
    private boolean incomingCallActive = false;// 是否有来电未接听
    /**
     * Call currently being answered or dialled. acceptIncomingCall sets it to a ringing call,
     * callListener sets it to the first outgoing call, and the CallEnd of that same call resets it
     * to null.
     */
    private LinphoneCall activeCall;
    private int spareCounter = 0;
    /**
     * Counts created activities. The first onActivityCreated, seen at zero, tries to restart the
     * service.
     */
    private int activityCount = 0;
    /**
     * Counts started activities. A start seen at zero, meaning the app comes back to the
     * foreground, tries to restart the service.
     */
    private int startedActivityCount = 0;
    /**
     * Time in milliseconds of the last restart by startServiceIfNeeded. It enforces a 10-second
     * gap between restarts and between live video toggles.
     */
    private long lastServiceStart = 0L;
    /**
     * Recent call previews keyed by the time they arrived in milliseconds. Because this is a
     * TreeMap, iteration runs from oldest to newest.
     */
    private Map<Long, VideoDeviceEntity> videoDevices = new TreeMap<>();
    private StartupThread startupThread;
    private Class<? extends Activity> activityClass;
    /**
     * Monitor held by resumeVideo and pauseVideo while they attach or detach the video window.
     */
    private final Object lock = new Object();
    /**
     * Built by setVideoSurfaces from the render and preview surfaces. It is released and nulled by
     * releaseVideo.
     */
    private AndroidVideoWindowImpl videoWindow;
    private SurfaceView renderSurface;
    private SurfaceView previewSurface;

    /**
     * Private constructor; the only instance is created by SingletonHolder.
     */
    private DMVPhoneManager() {

    }

    /**
     * 获取VPhone管理的单例
     *
     * @return {@link DMVPhoneManager}.
     */
    public static DMVPhoneManager getInstance() {
        // The holder class is initialised by the JVM on first access, which creates the instance
        // lazily and exactly once without explicit locking.
        return SingletonHolder.instance;
    }

    /**
     * 初始化VPhone SDK
     *
     * @param context - Android Application Context.
     */
    void init(Context context) {
        // checkMainProcess also stores the context and sets the initialized flag. If the call
        // comes from another process, such as the service process, nothing is initialised and
        // every later isInitialized check there fails.
        if (!checkMainProcess(context)) {
            Log.e("DMVPhoneManager", "enter the service process!");
            return;
        }
        // Uses the label of this app's own package as the app name. If the lookup fails, the
        // static default is kept.
        appName = getAppLabel(context, context.getPackageName());
        // 无须上层传入该参数
        PreferenceHelper.putPreference(DMConstants.DM_PREF_HASSURFACE, true, context);
        PreferenceHelper.putPreference(DMConstants.DM_PREF_AUTOACCEPT, false, context);
        initAll(context);
    }

    /**
     * 初始化VPhone SDK
     *
     * @param context {@link Context}.
     * @param appName 您的APP名称（公司或组织）
     */
    void initWithAppName(Context context, String appName) {

        if (!checkMainProcess(context)) {
            Log.e("DMVPhoneManager", "enter the service process!");
            return;
        }
        // Writes the static field through the instance, so the name is shared by every caller of
        // getAppName.
        this.appName = appName;
        PreferenceHelper.putPreference(DMConstants.DM_PREF_HASSURFACE, true, context);
        PreferenceHelper.putPreference(DMConstants.DM_PREF_AUTOACCEPT, false, context);
        initAll(context);
    }

    /**
     * 初始化VPhone SDK
     *
     * @param context    {@link Context}.
     * @param appName    您的APP名称（公司或组织）
     * @param hasSurface 有无预览画面（如门口机）
     * @param autoAnswer 是否自动接听一切来电
     */
    void initWithOptions(Context context, String appName, boolean hasSurface, boolean autoAnswer) {
        if (!checkMainProcess(context)) {
            Log.e("DMVPhoneManager", "enter the service process!");
            return;
        }
        this.appName = appName;
        // Both flags are stored before initAll, so anything that initAll starts can already read
        // them.
        PreferenceHelper.putPreference(DMConstants.DM_PREF_HASSURFACE, hasSurface, context);
        PreferenceHelper.putPreference(DMConstants.DM_PREF_AUTOACCEPT, autoAnswer, context);
        initAll(context);
    }

    /**
     * 获取APP名称
     *
     * @return appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 注册VPhone账号
     *
     * @param loginAccount    -   用户注册的VPhone账号
     * @param password        -   密码
     * @param accountType     -   注册的VPhone 账号类型
     * @param context         -   {@link Context}
     * @param pendingCallback -   回调结果. {@link DMCallback}.
     * @return 错误码，0 表示成功
     */
    int loginWithAccount(String loginAccount, String password, int accountType, Context context, final DMCallback pendingCallback) {
        // Fails fast when init has not run in the main process, because the flag is set only by
        // checkMainProcess.
        if (!GlobalState.isInitialized(getContext())) {
            AppLogger.error("DMVPhoneManager", "Please init sdk first!");
            return DMErrorReturn.ERROR_UNINITIALIZED;
        } else {
            // Stored before the asynchronous request. The HTTP callback and handler message 0 read
            // loginAccount, password and accountType from these fields.
            this.loginAccount = loginAccount;
            this.password = password;
            this.accountType = accountType;
            this.pendingCallback = pendingCallback;
            // A return of 0 only means the request was started. The real outcome reaches
            // pendingCallback later through notifyResult.
            fetchVoipAccount();// 获取VoIP账号
        }

        return 0;
    }

    /**
     * 注册VPhone账号
     *
     * @param voipAccount     VPhone账号
     * @param voipPassword    VPhone密码
     * @param context         {@link Context}
     * @param pendingCallback 回调结果. {@link DMCallback}.
     * @return 错误码，0 表示成功
     */
    int loginWithVoip(String voipAccount, String voipPassword, Context context, final DMCallback pendingCallback) {
        if (!GlobalState.isInitialized(getContext())) {
            AppLogger.error("DMVPhoneManager", "Please init sdk first!");
            return DMErrorReturn.ERROR_UNINITIALIZED;
        } else {
            this.pendingCallback = pendingCallback;
            this.voipAccount = voipAccount;
            this.voipPassword = voipPassword;
            // Persisted so that StartupThread, which reads through getVoipAccount and
            // getVoipPassword, finds the credentials even if the fields are cleared.
            PreferenceHelper.putPreference(DMConstants.DM_VOIP_ACCOUNT, this.voipAccount, this.getContext());
            PreferenceHelper.putPreference(DMConstants.DM_VOIP_PWD, this.voipPassword, this.getContext());

            // Skips the HTTP credential lookup entirely and goes straight to starting the service
            // and registering.
            startSession();//登陆
        }

        return 0;
    }

    /**
     * 注销用户
     *
     * @return 错误码，0 表示成功
     */
    int logout() {
        // Stays 0 when no user is logged in, so logging out twice is not an error.
        int ret = 0;
        if (this.getContext() == null) {
            return DMErrorReturn.ERROR_CONTEXT_IS_NULL;
        } else if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
            return DMErrorReturn.ERROR_DMVPHONE_DMVPHONE_MANAGER_DESTORYED;
        } else if (GlobalState.isLoggedIn(getContext())) {
            // The SIP accounts are removed and the logged-in flag is cleared first. After that,
            // the network callback and the lifecycle callbacks no longer restart the service.
            this.clearAccounts();
            GlobalState.setLoggedIn(false, getContext());
            try {
                if (this.getContext() != null) {
                    // Stopping the service runs on its own thread after a 500 ms sleep, so logout
                    // returns without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                getContext().stopService(new Intent(Intent.ACTION_MAIN).setClass(DMVPhoneManager.this.getContext(), LinphoneService.class));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Push is stopped synchronously, while the service stop above is still
                    // pending.
                    PushManager.stopPush(this.getContext());
                }
            } catch (IllegalArgumentException ex) {
                AppLogger.error("DMVPhoneManager", "exit erro");
            }
        }
        return ret;
    }

    /**
     * 拨打VPhone设备
     *
     * @param dstAccount    -   目的地址
     * @param callMode      -   呼叫模式
     */
    int startCall(String dstAccount, int callMode) {
        // checkLoginState returns 0 only when a call may be placed; any other value is passed back
        // to the caller unchanged.
        int ret = GlobalState.checkLoginState(this.getContext());
        if (ret == 0) {
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // placeCall looks up the peer's SIP account over HTTP first. A later HTTP failure
                // is only logged, so this method still returns 0.
                this.placeCall(dstAccount, callMode, null);
            } else {
                ret = DMErrorReturn.ERROR_SERVICE_NOT_READY;
            }
        }
        return ret;
    }

    /**
     * 拨打VPhone设备并传入usrName
     *
     * @param dstAccount    -   目的地址.
     * @param callMode      -   呼叫模式.
     * @param contextObject -   {@link Context}.
     * @param usrName       -   随着对方设备的呼叫信息一并上报username
     */
    int startCallWithName(String dstAccount, int callMode, Context contextObject,
                          String usrName) {
        int ret = GlobalState.checkLoginState(this.getContext());
        if (ret == 0) {
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // Same as startCall, except that usrName takes priority as the display name sent
                // to the callee.
                this.placeCall(dstAccount, callMode, usrName);
            } else {
                ret = DMErrorReturn.ERROR_SERVICE_NOT_READY;
            }
        }
        return ret;
    }

    /**
     * 直接拨打VPhone账号
     *
     * @param dstVoipAccount - 对方的VPhone账号
     * @param displayName    - 显示名称
     */
    int callVoipAccount(String dstVoipAccount, String displayName) {
        int ret = GlobalState.checkLoginState(this.getContext());
        if (ret == 0) {
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // Before dialling, a type-4 control message carries this side's SIP account and
                // display name, for example "ControlDevice:4:1001:Alice:<suffix>". The receiver
                // stores Alice as the name for 1001 (see case 4 in onMessageReceived).
                sendChatMessage("ControlDevice:4:" + getVoipAccount() + ":" + displayName + ":38B86E8C58EA5F1A", dstVoipAccount);
                // Builds a SIP URI from the configured server, such as sip:2002@<ip>:<port>, with
                // no HTTP lookup because the caller already gave the SIP account.
                String sipAddress = "sip:" + dstVoipAccount + "@" + DMConfigManager.getInstance().getVideoServerIp() + ":"
                        + DMConfigManager.getInstance().getVideoServerPort();
                LinphoneManager.getInstance().newOutgoingCall(sipAddress, displayName);
            } else {
                ret = DMErrorReturn.ERROR_SERVICE_NOT_READY;
            }
        }
        return ret;
    }

    /**
     * 恢复视频渲染窗口
     */
    void resumeVideo() {
        // The render surface must be a GLSurfaceView, or the cast throws ClassCastException. The
        // GL thread is resumed before the window is attached again.
        if (renderSurface != null) {
            ((GLSurfaceView) renderSurface).onResume();
        }
        // Attaches the existing window to the core again under the lock, mirroring pauseVideo.
        if (videoWindow != null) {
            synchronized (lock) {
                setVideoWindow(videoWindow);
            }
        }
    }

    /**
     * 暂停视频渲染窗口
     */
    void pauseVideo() {
        // Detaches the window from the core before the GL view pauses, the reverse order of
        // resumeVideo.
        if (videoWindow != null) {
            synchronized (lock) {
                setVideoWindow(null);
            }
        }
        if (renderSurface != null) {
            ((GLSurfaceView) renderSurface).onPause();
        }
    }

    /**
     * 释放视频窗口及渲染、预览Surface的引用
     */
    void releaseVideo() {
        // The native window is released before the surface references are dropped. After this,
        // resumeVideo and pauseVideo do nothing until setVideoSurfaces runs again.
        if (videoWindow != null) {
            videoWindow.release();
            videoWindow = null;
        }
        if (renderSurface != null) {
            renderSurface.setOnTouchListener(null);
            renderSurface = null;
        }
        previewSurface = null;
    }

    /**
     * 接听设备呼入
     */
    void acceptIncomingCall() {
        // Chooses the first call still in IncomingReceived. If no such call exists, activeCall
        // keeps whatever value it already held.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            for (LinphoneCall lCall : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
                if (LinphoneCall.State.IncomingReceived == lCall.getState()) {
                    activeCall = lCall;
                    break;
                }
            }
        }
        if (null != activeCall) {
            LinphoneCallParams params = LinphoneManager.getLc().createCallParams(activeCall);

            // If the core refuses to accept, the user sees a toast and the failure is reported as
            // a rejected call.
            if (!LinphoneManager.getInstance().acceptCallWithParams(activeCall, params)) {
                ToastUtil.showToast(this.getContext(), this.getContext().getString(R.string.dm_callin_wrong));
                CallReporter.reportCallReject();
            }
        }
    }

    /**
     * 拒绝设备呼入
     *
     * @return int
     */
    int refuseCall() {
        // Unlike the call and door methods, this checks only initialisation, not login state.
        if (!GlobalState.isInitialized(getContext())) {
            AppLogger.error("DMVPhoneManager", "Please init sdk first!");
            return DMErrorReturn.ERROR_UNINITIALIZED;
        }

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (lc != null) {
            LinphoneCall lCall = lc.getCurrentCall();
            // A hang-up is reported only when the call is still ringing. An answered or outgoing
            // call is ended without that report.
            if (lCall != null && lCall.getState() == LinphoneCall.State.IncomingReceived) {
                CallReporter.reportCallHangup();
            }
            // 拒绝来电时给对方设备发送消息
            if (lCall != null) {
                try {
                    String account = lCall.getRemoteAddress().getUserName();
                    // Type-5 message with exactly four colon-separated parts. The peer's
                    // onMessageReceived matches this length, hangs up on its side and tells its
                    // listeners the call was refused.
                    String message = "ControlDevice" + ":5:" + account + ":38B86E8C58EA5F1A";
                    sendChatMessage(message, account);
                } catch (Exception e) {
                    AppLogger.error("DMVPhoneManager", "send refuse msg accurs an unexpected exception: " + e.getMessage());
                }

            }
            // 拨打时也适用
            hangUpCall();
        } else {
            return DMErrorReturn.ERROR_SERVICE_NOT_READY;
        }
        return 0;
    }

    /**
     * 通话中开门
     *
     * @return 错误码，0 表示成功
     */
    int openDoor() {
        // All failures below end up as error codes: no core gives SERVICE_NOT_READY, a missing
        // resource gives UNKNOW, and no call gives NOT_ON_THE_PHONE.
        int ret = GlobalState.checkLoginState(this.getContext());
        if (ret == 0) {
            try {
                if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                    // Sends "ControlDevice:1:5:<suffix>", four parts, to the first call's remote
                    // user. With no call, getCalls()[0] throws ArrayIndexOutOfBoundsException,
                    // which the catch below turns into ERROR_NOT_ON_THE_PHONE.
                    sendChatMessage("ControlDevice:1:5:38B86E8C58EA5F1A",
                            LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
                    // The success string is logged once the chat message is handed off. The server
                    // request below logs its own outcome separately.
                    AppLogger.error("DMVPhoneManager", getContext().getResources().getString(R.string.dm_open_succeed));
                    // Also asks the server to unlock, using the device SN cached for the remote
                    // user by handler message 0.
                    requestRemoteOpen(getCurrentDeviceSn());
                } else {
                    AppLogger.error("DMVPhoneManager", getContext().getResources().getString(R.string.dm_open_fail) + "ret:820");
                    ret = DMErrorReturn.ERROR_SERVICE_NOT_READY;
                }
            } catch (Resources.NotFoundException e) {
                AppLogger.error("DMVPhoneManager", "Resource ERROR!");
                ret = DMErrorReturn.ERROR_UNKNOW;
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLogger.error("DMVPhoneManager", "Don't open the door when it's not on the phone!");
                ret = DMErrorReturn.ERROR_NOT_ON_THE_PHONE;
            }
        }
        return ret;
    }

    public Context getContext() {
        // Falls back to the application object when init never stored a context, so callers always
        // get a context when AppUtils can supply one.
        if (this.context == null) {
            this.context = AppUtils.getApplication();
        }
        return this.context;
    }

    /**
     * 设置视频渲染和预览的SurfaceView
     */
    int setVideoSurfaces(SurfaceView surface, SurfaceView preview) {
        // Surfaces are accepted only when checkLoginState returns 0; otherwise nothing is stored
        // and the error code is returned.
        int ret = GlobalState.checkLoginState(this.getContext());
        if (ret == 0) {
            renderSurface = surface;
            previewSurface = preview;
            // The preview is placed above the render view as a media overlay, so the local camera
            // picture is drawn over the remote video.
            renderSurface.setZOrderOnTop(false);
            previewSurface.setZOrderOnTop(true);
            previewSurface.setZOrderMediaOverlay(true);

            // The listener ties each surface's lifecycle to the core. Ready surfaces are attached
            // and destroyed ones are detached, so the core never draws to a dead surface.
            videoWindow = new AndroidVideoWindowImpl(renderSurface, previewSurface, new AndroidVideoWindowImpl.VideoWindowListener() {
                @Override
                public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                    Log.d("DMVPhoneManager", "PreviewSurfaceDestroyed");
                    setPreviewWindow(null);
                }

                @Override
                public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView sv) {
                    Log.d("DMVPhoneManager", "PreviewSurfaceReady");
                    // Keeps previewSurface pointing at whatever surface the window reports as
                    // ready, which may be a different object from the one passed in.
                    previewSurface = sv;
                    setPreviewWindow(previewSurface);
                }

                @Override
                public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                    // Detaches the render window so the core stops drawing on the destroyed
                    // surface.
                    setVideoWindow(null);
                    Log.d("DMVPhoneManager", "RenderingSurfaceDestroyed");
                }

                @Override
                public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView sv) {
                    // Attaches the window only once its surface is ready, not when the window is
                    // built.
                    setVideoWindow(vw);
                    Log.d("DMVPhoneManager", "RenderingSurfaceReady");
                }
            });
        }
        return ret;
    }

    /**
     * 挂断设备（结束当前通话）
     */
    private void hangUpCall() {
        // Ends the current call first, otherwise a running conference, otherwise every call, so
        // exactly one of the three branches always runs when the core exists.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            LinphoneCore lc = LinphoneManager.getLc();
            LinphoneCall currentCall = lc.getCurrentCall();

            if (currentCall != null) {
                lc.terminateCall(currentCall);
            } else if (lc.isInConference()) {
                lc.terminateConference();
            } else {
                lc.terminateAllCalls();
            }
        }
    }

    /**
     * 设置是否开启视频,在不通话的情况下确保该设置生效
     */
    int setVideoEnabled(Context context, boolean isEnabled) {
        // Returns 1 in any process other than the main one, without storing the setting.
        if (!isMainProcess(context)) {
            return 1;
        }
        if (preferences == null) {
            preferences = LinphonePreferences.instance();
        }
        // The setting is always persisted. configureVideo applies it after the next successful
        // registration, even when the live update below is skipped.
        PreferenceHelper.putPreference(DMConstants.DM_PREF_ENABLEVIDEO, isEnabled, context);
        // The live change applies only when no incoming call is active, the user is logged in, and
        // more than 10000 ms have passed since startServiceIfNeeded last ran. For example, a
        // toggle 4 s after a restart is only stored.
        if (!incomingCallActive && GlobalState.isLoggedIn(getContext()) && System.currentTimeMillis() - lastServiceStart > 10000L) {
            AppLogger.error("DMVPhoneManager", "设置视频开关：" + isEnabled);
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                preferences.setInitiateVideoCall(isEnabled);
                preferences.enableVideo(isEnabled);
            }
        }
        return 0;
    }

    /**
     * 更改当前使用的摄像头 ID
     */
    int setCameraId(int cameraId, Context context) {

        // Accepts 0 to 10 inclusive and stores the value as a string. configureVideo parses it
        // back with Integer.valueOf.
        if (cameraId < 0 || cameraId > 10) {
            return DMErrorReturn.ERROR_WRONG_PARA_CAMERAID;
        }
        PreferenceHelper.putPreference(DMConstants.DM_PREF_CAMERAID, String.valueOf(cameraId), context);
        return 0;
    }

    /**
     * 更改视频像素,不设置则使用默认
     */
    int setVideoSize(String videoSize, Context context) {
        // Size names are compared case-insensitively. An empty string is accepted and later means
        // "do not set a preferred size".
        if (!"custom".equalsIgnoreCase(videoSize) && !"720p".equalsIgnoreCase(videoSize)
                && !"vga".equalsIgnoreCase(videoSize) && !"qvga".equalsIgnoreCase(videoSize)
                && !"qcif".equalsIgnoreCase(videoSize) && !"".equalsIgnoreCase(videoSize)
        ) {
            return DMErrorReturn.ERROR_WRONG_PARA_VIDEOSIZE;
        }
        PreferenceHelper.putPreference(DMConstants.DM_PREF_VIDEOSIZE, videoSize, context);
        return 0;
    }

    /**
     * 更改视频旋转角度,不设置则使用默认
     */
    int setVideoRotation(int videoRotation, Context context) {
        // Accepts 0 to 360 inclusive, but configureVideo applies only values below 360, so 360 is
        // stored and never sent to the core.
        if (videoRotation < 0 || videoRotation > 360) {
            return DMErrorReturn.ERROR_WRONG_PARA_ANGLE;
        }
        PreferenceHelper.putPreference(DMConstants.DM_PREF_VIDEOROTATION, String.valueOf(videoRotation), context);
        return 0;
    }

    /**
     * 设置视频编码,仅支持H264编码或VP8编码
     */
    int setVideoCodec(String codec, Context context) {
        // Codec names must match exactly and are case-sensitive, so "h264" is rejected. An empty
        // string later enables every video codec.
        if ("VP8".equals(codec) || "H264".equals(codec)
                || "".equals(codec)) {
            PreferenceHelper.putPreference(DMConstants.DM_PREF_VIDEOCODEC, codec, context);
        } else {
            return DMErrorReturn.ERROR_WRONG_PARA_CODECMIME;
        }
        return 0;
    }

    /**
     * 初始化各个配置项
     */
    void configureVideo() {
        // Runs after each RegistrationOk, so settings stored since the last login take effect at
        // the next registration.
        AppLogger.debug("DMVPhoneManager", "初始化视频参数");
        if (preferences == null) {
            preferences = LinphonePreferences.instance();
        }
        // enable automatically video feature for friend
        preferences.setAutomaticallyAcceptVideoRequests(true);
        // 默认开启视频
        boolean enableVideo = PreferenceHelper.getPreferenceBoolean(DMConstants.DM_PREF_ENABLEVIDEO, true, context);
        // A stored video flag that was never written defaults to true.
        AppLogger.debug("DMVPhoneManager", "初始化视频参数:enableVideo=" + enableVideo);
        preferences.setInitiateVideoCall(enableVideo);
        preferences.enableVideo(enableVideo);
        // 显示调试日志
        preferences.setDebugEnabled(AppLogger.isEnabled());
        // Turns off Linphone's provisioning login screen.
        preferences.disableProvisioningLoginView();

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // The preference settings above are saved even without a core; the core-level settings
        // below are skipped in that case.
        if (lc == null) {
            return;
        }
        // Keep-alive and echo cancellation with echo limiting are switched on at every
        // configuration pass.
        lc.enableKeepAlive(true);// keepalive
        // feature
        lc.enableEchoCancellation(true);
        lc.enableEchoLimiter(true);

        // 设置摄像头id,有就设置没有就不设置
        String cameraId = PreferenceHelper.getPreferenceString(DMConstants.DM_PREF_CAMERAID, getContext());
        // An empty string marks an unset camera. Values come from setCameraId, so they parse as
        // integers from 0 to 10.
        if (!"".equals(cameraId)) {
            lc.setVideoDevice(Integer.valueOf(cameraId));
        }

        // 设置角度
        String videoRotation = PreferenceHelper.getPreferenceString(DMConstants.DM_PREF_VIDEOROTATION, getContext());
        if (!"".equals(videoRotation)) {
            int rotation = Integer.valueOf(videoRotation);
            // Stored values run from 0 to 360, and this check drops 360.
            if (rotation >= 0 && rotation < 360) {
                lc.setDeviceRotation(rotation);
            }
        }
        // 设置分辨率
        String videoSize = PreferenceHelper.getPreferenceString(DMConstants.DM_PREF_VIDEOSIZE, getContext());
        if (!"".equals(videoSize)) {
            // The name is one accepted by setVideoSize and is passed to the core as stored.
            lc.setPreferredVideoSizeByName(videoSize);
        }
        // 设置codec
        String preferVideoCodec = PreferenceHelper.getPreferenceString(DMConstants.DM_PREF_VIDEOCODEC, getContext());
        // An empty stored codec enables all codecs; otherwise only the matching one is enabled.
        applyVideoCodec(lc, preferVideoCodec);
    }

    /**
     * Adds the SN to a blacklist stored under the current login account. Nothing happens when no
     * login account is known.
     */
    void removeDevice(Context context, String sn) {
        if (!TextUtils.isEmpty(getLoginAccount())) {
            PreferenceHelper.addBlacklistEntry(context, getLoginAccount(), sn);
        }
    }

    /**
     * 外部添加设备
     */
    void addDevice(final Context context, final String sn, final int accountType) {

        // Type 32 is sent to the server as 2, and every other type is sent unchanged. For example,
        // addDevice(ctx, sn, 32) queries with type 2.
        HttpRequests.fetchVoipAccount(sn, accountType == 32 ? 2 : accountType, new IHttpListener() {
            @Override
            public void onSuccess(Object result) {
                VoipEntity response = (VoipEntity) result;
                AppLogger.error("DMHttpHelper", response.toString());
                try {
                    int ret = response.ret;
                    //添加成功
                    if ("ok".equals(response.msg)) {
                        peerAccount = response.voip_account;
                        if (!TextUtils.isEmpty(getLoginAccount())) {
                            // Stores the SN-to-SIP-account pair under the login account. If the
                            // login account is empty, the lookup result is kept in peerAccount
                            // only.
                            PreferenceHelper.putBlacklistValue(context, getLoginAccount(), sn, peerAccount);
                            AppLogger.debug("DMVPhoneManager", "添加成功：" + ret);
                        } else {
                            AppLogger.debug("DMVPhoneManager", "添加失败：" + ret);
                        }

                    } else {
                        AppLogger.debug("DMVPhoneManager", "添加失败：" + ret);
                    }
                } catch (Exception e) {
                    AppLogger.error("添加出错了：" + e.toString());
                }

            }

            @Override
            public void onFail(int i, String failMsg) {
                AppLogger.error("DMVPhoneManager", "添加失败，" + failMsg);
            }

        });

    }

    /**
     * 发送文本信息
     */
    void sendTextMessage(Context context, final String message, String targetUsrName, final int accountType) {
        // When logged out, the message is dropped after a debug log, and no error reaches the
        // caller.
        if (GlobalState.isLoggedIn(getContext())) {
            // 向服务器请求该设备号对应的VPhone，然后发送消息
            HttpRequests.fetchVoipAccount(targetUsrName, accountType == 32 ? 2 : accountType, new IHttpListener() {
                @Override
                public void onSuccess(Object result) {
                    VoipEntity response = (VoipEntity) result;
                    AppLogger.error("DMHttpHelper", response.toString());
                    try {
                        int ret = response.ret;
                        if ("ok".equals(response.msg)) {
                            peerAccount = response.voip_account;
                            // The message goes to the SIP account the server returned for
                            // targetUsrName, which also overwrites peerAccount.
                            sendChatMessage(message, peerAccount);
                            AppLogger.info("---------发送消息中：" + message);
                        } else {
                            AppLogger.debug("DMVPhoneManager", "消息发送失败：" + ret);
                        }
                    } catch (Exception e) {
                        AppLogger.error("消息发送出错了：" + e.toString());
                    }
                }

                @Override
                public void onFail(int i, String failMsg) {
                    AppLogger.error("DMVPhoneManager", "发送失败，" + failMsg);
                }
            });
        } else {
            AppLogger.debug("DMVPhoneManager", "User not login");
        }
    }

    void zoomVideo(float zoomFactor, float focusX, float focusY) {
        // Zoom applies only during a current call; otherwise it is logged and ignored.
        if (LinphoneManager.getLc().getCurrentCall() != null) {
            LinphoneManager.getLc().getCurrentCall().zoomVideo(zoomFactor, focusX, focusY);
        } else {
            AppLogger.debug("ZoomVideo erro ,Not on the phone");
        }

    }


/******************************* 相机控制 ****************************************/


    void setPreviewWindow(SurfaceView preview) {
        // A null preview detaches the local camera view from the core.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.setPreviewWindow(preview);
        }
    }

    /**
     * 截屏
     */
    String takeSnapshot(Context context, String pathFolder, String fileName) {
        try {
            // Nothing is captured unless external storage is mounted, even when the target folder
            // is the internal cache dir.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // A null or empty folder defaults to the app cache dir. A null or empty name
                // defaults to "capture" plus a yyyy-MM-dd-HHmmss stamp plus ".jpg".
                pathFolder = (pathFolder == null || "".equals(pathFolder)) ? context.getCacheDir() + "" : pathFolder;
                fileName = (fileName == null || "".equals(fileName)) ? "capture" + new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault()).format(new Date()) + ".jpg" : fileName;

                File file = new File(pathFolder);
                // mkdir creates only the last path level, and any parent folders must already
                // exist.
                if (!file.isFile()) {
                    file.mkdir();
                }
                // Uses the first call; with no call the array access throws and is caught below.
                // The snapshot is written asynchronously, hence the 500 ms sleep on the calling
                // thread before checking the file.
                LinphoneManager.getLc().getCalls()[0].takeSnapshot(pathFolder + File.separator + fileName);
                // 休眠一下确保新的截图能用
                Thread.sleep(500);
                // Success is judged by the file existing after the wait.
                File resImg = new File(pathFolder + File.separator + fileName);
                if (resImg.exists()) {
                    AppLogger.info("DMVPhoneManager", "takeSnapshot SUCCESS");
                    return resImg.toString();
                } else {
                    AppLogger.info("DMVPhoneManager", "takeSnapshot failure");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLogger.error("DMVPhoneManager", "Don't take a snapshot when it's not on the phone!");
        }

        // An empty string means failure: storage not mounted, no call, interrupted, or file not
        // written in time.
        return "";
    }

    /**
     * 查询黑名单
     */
    List<String> getDeviceList(Context context) {
        // Returns the SNs blacklisted under the current login account, the same store written by
        // addDevice and removeDevice.
        return PreferenceHelper.getBlacklistKeys(context, getLoginAccount());

    }

    /**
     * 根据当前通话对方账号获取名称
     */
    String getDeviceName(Context context) {
        // The name comes from the display-name cache filled by control message type 4 and by
        // handler message 0, keyed by the current call's remote username.
        return PreferenceHelper.getDisplayName(getRemoteUserName(), context);
    }

    /**
     * 设置是否静音
     */
    void setMicMuted(boolean isMuted) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.muteMic(isMuted);
        }
    }

    /**
     * 设置是否使用扬声器
     */
    void setSpeakerEnabled(boolean isSpeaker) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.enableSpeaker(isSpeaker);
        }
    }

    /**
     * 设置是否启用来电铃声提醒
     */
    int setCallReminder(boolean isCallReminder, Context context) {
        PreferenceHelper.putPreference(DMConstants.DM_PREF_CALL_REMINDER, isCallReminder, context);
        return 0;
    }

    /**
     * 设置保活周期，单位秒，最小30s
     */
    int setKeepalivePeriod(int keepalivePeriod) {
        // Anything under 30 seconds is rejected; there is no upper bound.
        if (keepalivePeriod < 30) {
            return DMErrorReturn.ERROR_WRONG_PARA_SECOND;
        }
        // Stored as a string in config. saveAccount parses it as the registration expiry, so it
        // takes effect when the account is registered again.
        DMConfigManager.getInstance().putProperty(DMConstants.DM_CONFIG_KEEPALIVE_PERIOD, String.valueOf(keepalivePeriod));
        // Triggers a re-registration so the new period is used, subject to the same incoming-call,
        // login and 10-second checks.
        startServiceIfNeeded();
        return 0;
    }

    public VideoDeviceEntity getVideoDevice(long timeStamp) {
        // Lookup needs the exact millisecond key given when the preview arrived, as passed to
        // DMPreviewActivity or onPreviewReceived.
        if (videoDevices.size() > 0 && videoDevices.containsKey(timeStamp)) {
            return videoDevices.get(timeStamp);
        }
        return null;
    }

    public void startServiceIfNeeded() {
        // Throttle: with lastServiceStart at time T, calls before T + 10000 ms return at once. The
        // time is recorded before the restart begins.
        if (!this.incomingCallActive && GlobalState.isLoggedIn(this.getContext()) &&
                System.currentTimeMillis() - this.lastServiceStart > 10000L) {
            this.lastServiceStart = System.currentTimeMillis();
            DMVPhoneModel.startDMService(this.getContext());
            // A null callback is passed, so startRegistration clears any pendingCallback still
            // waiting from an earlier login.
            this.startRegistration(this.getContext(), null);
        }
    }

    /**
     * Maps each Linphone call state to the DMCallState of the same name. Any state not listed, and
     * every other Linphone call state, is reported as CallEnd.
     */
    private void dispatchCallState(DMCallStateListener listener, LinphoneCall.State state, String num) {
        if (listener != null) {

            if (state == LinphoneCall.State.IncomingReceived) {
                listener.callState(DMCallState.IncomingReceived, num);
            } else if (state == LinphoneCall.State.OutgoingInit) {
                listener.callState(DMCallState.OutgoingInit, num);
            } else if (state == LinphoneCall.State.OutgoingProgress) {
                listener.callState(DMCallState.OutgoingProgress, num);
            } else if (state == LinphoneCall.State.OutgoingRinging) {
                listener.callState(DMCallState.OutgoingRinging, num);
            } else if (state == LinphoneCall.State.OutgoingEarlyMedia) {
                listener.callState(DMCallState.OutgoingEarlyMedia, num);
            } else if (state == LinphoneCall.State.Connected) {
                listener.callState(DMCallState.Connected, num);
            } else if (state == LinphoneCall.State.StreamsRunning) {
                listener.callState(DMCallState.StreamsRunning, num);
            } else if (state == LinphoneCall.State.Pausing) {
                listener.callState(DMCallState.Pausing, num);
            } else if (state == LinphoneCall.State.Paused) {
                listener.callState(DMCallState.Paused, num);
            } else if (state == LinphoneCall.State.Resuming) {
                listener.callState(DMCallState.Resuming, num);
            } else if (state == LinphoneCall.State.Refered) {
                listener.callState(DMCallState.Refered, num);
            } else if (state == LinphoneCall.State.Error) {
                listener.callState(DMCallState.Error, num);
            } else if (state == LinphoneCall.State.CallEnd) {
                listener.callState(DMCallState.CallEnd, num);
            } else if (state == LinphoneCall.State.CallReleased) {
                listener.callState(DMCallState.CallReleased, num);
            } else {
                listener.callState(DMCallState.CallEnd, num);
            }

        }

    }

    /**
     * Posted to the main thread. Every registered callback gets every result, while
     * pendingCallback gets only final outcomes. Progress, None and Cleared never reach it, so it
     * keeps waiting for the next final result.
     */
    private void notifyResult(final int resultCode, final DMException exception) {

        MainThreadDispatcher.runOrPost(new Callback() {
            @Override
            public void call() {

                if (callbacks != null && callbacks.size() > 0) {
                    Iterator<DMCallback> iterator = callbacks.iterator();

                    while (iterator.hasNext()) {
                        DMCallback cb = iterator.next();
                        cb.setResult(resultCode, exception);
                    }
                }

                // Success and these six failure codes count as final outcomes for the pending
                // login callback.
                if (pendingCallback != null && (resultCode == DMErrorReturn.SUCCESS
                        || resultCode == DMErrorReturn.ERROR_RegistrationFailed
                        || resultCode == DMErrorReturn.ERROR_OTHER_ACCOUNT_LOGGED_IN
                        || resultCode == DMErrorReturn.ERROR_NETWORK_CONNECTION_ERROR || resultCode == DMErrorReturn.ERROR_DATA
                        || resultCode == DMErrorReturn.ERROR_SDK_TOKEN || resultCode == DMErrorReturn.ERROR_WITHOUT_VIDEO_ACCOUNT)) {

                    if (resultCode == DMErrorReturn.SUCCESS) {
                        pendingCallback.setResult(resultCode, exception);
                        // Success is delivered at once and the callback is cleared, so a later
                        // success does not call it again.
                        pendingCallback = null;
                    } else {
                        // 失败结果延迟回调
                        Message msg = handler.obtainMessage(29);
                        // A failure goes through handler message 29 after 1000 ms. A success
                        // arriving in that window clears pendingCallback first, so case 29 then
                        // finds null and skips the delayed failure.
                        msg.obj = exception;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                }

            }
        });
    }

    /**
     * Background waiter that polls LinphoneService.isReady() every 300 ms, then wires the
     * listeners and registers the SIP account. An interrupt turns into a RuntimeException that
     * ends the thread.
     */
    private class StartupThread extends Thread {
        StartupThread() {
        }

        @Override
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(300L);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }

            //设置启动activity
            setLaunchActivity();
            // LinphoneCore
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            // Remove-then-add keeps exactly one copy of each listener on the core, even when
            // startSession runs several times.
            if (lc != null) {
                lc.removeListener(registrationListener);
                lc.addListener(registrationListener);
                lc.removeListener(callListener);
                lc.addListener(callListener);
            }
            //清理已注册账号
            clearAccounts();
            //注册Account

            String voipAccount = getVoipAccount();
            // Registers when either credential is non-empty. The domain is the server's "ip:port".
            String voipPassword = getVoipPassword();
            if (!"".equals(voipAccount) || !"".equals(voipPassword)) {

                loginSipAccount(voipAccount, voipPassword,
                        DMConfigManager.getInstance().getVideoServerIp() + ":" + DMConfigManager.getInstance().getVideoServerPort());
                // The field is cleared only after a registration attempt; with no credentials the
                // reference stays set.
                startupThread = null;
            }
        }
    }

    /**
     * Starts push when a login account is known and sets the push alias 2000 ms later through
     * handler message 28. It then starts the service and a new StartupThread on every call.
     */
    private void startSession() {//服务启动，登陆调用
        if (getLoginAccount() != null && !"".equals(getLoginAccount())) {
            AppLogger.error("DMVPhoneManager", "registerPush");
            // The push alias is set later through handler message 28 rather than here.
            TopPushManager.initialize(getContext()); //注册推送
            handler.sendEmptyMessageDelayed(28, 2000l);//随后设置别名
        }
        // start linphone as background
        startLinphoneService(getContext());
        // 等待服务就绪后注册Account
        startupThread = new StartupThread();
        // A new waiter thread is started on every call, and each one clears the existing accounts
        // and registers again once the service is ready.
        startupThread.start();

    }

    /**
     * Maps SIP registration states to result codes. RegistrationOk marks the user logged in and
     * applies video settings, while a failure clears the login flag and picks a code from the
     * proxy config's error reason.
     */
    private DMVPhoneCoreListenerBase registrationListener = new DMVPhoneCoreListenerBase() {
        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {

            AppLogger.error("registrationState", "---------登录监听回调,state=" + cstate + ",smessage=" + smessage);
            AppLogger.info("DMVPhoneManager", smessage);
            if (cstate == LinphoneCore.RegistrationState.RegistrationOk) {
                GlobalState.setLoggedIn(true, getContext());
                // Video settings are applied only once the core is registered, so they reflect
                // preferences changed while offline.
                configureVideo();
                notifyResult(DMErrorReturn.SUCCESS, null);
            } else if (cstate == LinphoneCore.RegistrationState.RegistrationFailed) {
                GlobalState.setLoggedIn(false, getContext());
                // Bad credentials, Unauthorized and IOError all map to ERROR_RegistrationFailed,
                // each with its own message.
                if (cfg.getError() == Reason.BadCredentials) {
                    notifyResult(DMErrorReturn.ERROR_RegistrationFailed, new DMException(DMErrorReturn.ERROR_RegistrationFailed, "onFailure: Bad Credentials"));
                } else if (cfg.getError() == Reason.Unauthorized) {
                    notifyResult(DMErrorReturn.ERROR_RegistrationFailed, new DMException(DMErrorReturn.ERROR_RegistrationFailed, "onFailure: Unauthorized"));
                } else if (cfg.getError() == Reason.IOError) {
                    notifyResult(DMErrorReturn.ERROR_RegistrationFailed, new DMException(DMErrorReturn.ERROR_RegistrationFailed, "onFailure: IOError"));
                } else {
                    // Any other failure reason is reported as another account being logged in.
                    notifyResult(DMErrorReturn.ERROR_OTHER_ACCOUNT_LOGGED_IN, new DMException(DMErrorReturn.ERROR_OTHER_ACCOUNT_LOGGED_IN, "login: onFailure"));
                }
            } else if (cstate == LinphoneCore.RegistrationState.RegistrationProgress) {
                // Progress, None and Cleared reach the registered callbacks only and are not final
                // for pendingCallback.
                notifyResult(DMErrorReturn.ERROR_RegistrationProgress, new DMException(DMErrorReturn.ERROR_RegistrationProgress, "login: In the registration process"));
            } else if (cstate == LinphoneCore.RegistrationState.RegistrationNone) {
                notifyResult(DMErrorReturn.ERROR_RegistrationNone, new DMException(DMErrorReturn.ERROR_RegistrationNone, "login: none registration"));
            } else if (cstate == LinphoneCore.RegistrationState.RegistrationCleared) {
                notifyResult(DMErrorReturn.ERROR_RegistrationCleared, new DMException(DMErrorReturn.ERROR_RegistrationCleared, "login: registration cleared"));
            } else {
                notifyResult(DMErrorReturn.ERROR_VIDEO_UNKNOW_ERROR, new DMException(DMErrorReturn.ERROR_VIDEO_UNKNOW_ERROR, "login: unknow Error"));
            }
        }

    };

    /**
     * Tracks call state for this manager's own flags; it does not forward states to
     * callStateListeners, which notifyCallState serves.
     */
    private DMVPhoneCoreListenerBase callListener = new DMVPhoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String smessage) {

            // The incoming flag is raised before anything else, so restarts and video toggles are
            // blocked for the rest of the call.
            if (cstate == LinphoneCall.State.IncomingReceived) {
                incomingCallActive = true;
            }
            // On every state change, the first call found in an outgoing state becomes activeCall.
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                Iterator<LinphoneCall> iterator = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc()).iterator();

                while (iterator.hasNext()) {
                    LinphoneCall lCall = iterator.next();
                    if (LinphoneCall.State.OutgoingInit == lCall.getState()
                            || LinphoneCall.State.OutgoingProgress == lCall.getState()
                            || LinphoneCall.State.OutgoingRinging == lCall.getState()
                            || LinphoneCall.State.OutgoingEarlyMedia == lCall.getState()) {
                        activeCall = lCall;
                        AppLogger.error("-----------cal=" + lCall.toString());
                        break;
                    }
                }
            }

            // Ending the tracked call clears both the flag and the reference, so a later
            // acceptIncomingCall or callListener pass starts from null.
            if (call == activeCall && LinphoneCall.State.CallEnd == cstate) {
                incomingCallActive = false;
                activeCall = null;
            }
            // Any call that ends or is released lowers the incoming flag, even when it is not
            // activeCall.
            if (LinphoneCall.State.CallEnd == cstate || LinphoneCall.State.CallReleased == cstate) {
                incomingCallActive = false;
            }
        }

    };

    /**
     * Null and duplicate callbacks are ignored, so each callback receives a result once per
     * notifyResult.
     */
    void addCallback(DMCallback callback) {
        if (!callbacks.contains(callback) && callback != null) {
            callbacks.add(callback);
        }

    }

    void removeCallback(DMCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Posts to the main thread, so handle listeners are always called there whatever thread
     * reports the state.
     */
    void dispatchHandleState(final int state) {
        MainThreadDispatcher.runOrPost(new Callback() {
            @Override
            public void call() {
                if (handleListeners != null && handleListeners.size() > 0) {
                    Iterator<DMHandleListener> iterator = handleListeners.iterator();
                    while (iterator.hasNext()) {
                        DMHandleListener l = iterator.next();
                        l.onHandleStateReceived(state);
                    }
                }
            }
        });
    }

    /**
     * Duplicates are ignored; removal is not offered for handle listeners.
     */
    void addHandleListener(DMHandleListener handleListener) {
        if (!handleListeners.contains(handleListener)) {
            handleListeners.add(handleListener);
        }
    }

    /**
     * A null window detaches the video output. The call does nothing when the core is gone.
     */
    void setVideoWindow(AndroidVideoWindowImpl vw) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.setVideoWindow(vw);
        }
    }

    /**
     * Posts to the main thread and converts each Linphone state for every listener through
     * dispatchCallState.
     */
    void notifyCallState(final LinphoneCall.State state, final String num) {
        MainThreadDispatcher.runOrPost(new Callback() {
            @Override
            public void call() {
                if (callStateListeners != null && callStateListeners.size() > 0) {
                    Iterator<DMCallStateListener> iterator = callStateListeners.iterator();
                    while (iterator.hasNext()) {
                        DMCallStateListener l = iterator.next();
                        dispatchCallState(l, state, num);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other dispatchers, this runs listeners on the caller's thread.
     */
    void dispatchDtmf(final int dtmf) {
        if (msgListeners != null && msgListeners.size() > 0) {
            Iterator<DMMsgListener> iterator = msgListeners.iterator();
            while (iterator.hasNext()) {
                DMMsgListener l = iterator.next();
                l.dtmfMsgReceived(dtmf);
            }
        }
    }

    void removeCallStateListener(DMCallStateListener callStateListener) {
        callStateListeners.remove(callStateListener);
    }

    void addMsgListener(DMMsgListener msgListener) {
        if (!msgListeners.contains(msgListener)) {

            msgListeners.add(msgListener);
        }
    }

    void addCallStateListener(DMCallStateListener callStateListener) {
        if (!callStateListeners.contains(callStateListener)) {
            callStateListeners.add(callStateListener);
        }
    }

    void removeMsgListener(DMMsgListener msgListener) {
        msgListeners.remove(msgListener);
    }

    /**
     * 处理收到的文本消息：控制指令按类型分发，其余消息转给消息监听器
     */
    void onMessageReceived(String message, Context context) {
        // Only messages with the control prefix and the 16-character suffix are treated as
        // commands. Everything else goes to messageReceived, and malformed commands are dropped
        // silently.
        if (message.startsWith("ControlDevice") && message.endsWith("38B86E8C58EA5F1A")) {
            String[] parts = message.split(":");
            AppLogger.debug("DMVPhoneManager", "ControlDevice");
            // The first part must equal the prefix exactly, so a longer word such as
            // "ControlDeviceX" is not a command.
            if (parts[0].equals("ControlDevice") && parts.length >= 3) {
                int command;
                try {
                    // A non-numeric command field drops the message.
                    command = Integer.parseInt(parts[1]);
                } catch (Exception e) {
                    return;
                }
                switch (command) {
                    case 1:
                        // Matches the four-part form that openDoor sends,
                        // "ControlDevice:1:5:<suffix>".
                        if (parts.length == 4 && parts[3].equals("38B86E8C58EA5F1A")) {
                            if (msgListeners != null && msgListeners.size() > 0) {
                                for (DMMsgListener l : msgListeners) {
                                    l.controlMsgReceived(1, "Open Door!");
                                }
                            }
                            AppLogger.debug("DMVPhoneManager", "open door");
                        }
                        break;
                    case 3:
                        // Cancel Alarm is the three-part form "ControlDevice:3:<suffix>".
                        if (parts.length == 3 && parts[2].equals("38B86E8C58EA5F1A")) {
                            if (msgListeners != null && msgListeners.size() > 0) {
                                for (DMMsgListener l : msgListeners) {
                                    l.controlMsgReceived(3, "Cancel Alarm!");
                                }
                            }
                            AppLogger.debug("DMVPhoneManager", "Cancel Alarm");
                        }
                        break;
                    case 4:
                        // Five or more parts are allowed here because the display name may itself
                        // contain colons; only the last part is checked against the suffix.
                        if (parts.length >= 5 && parts[parts.length - 1].equals("38B86E8C58EA5F1A")) {
                            String sipId = parts[2];
                            // 去掉 "ControlDevice:4:<sipId>:" 前缀和 ":<校验串>" 后缀，剩下的是显示名称
                            String displayName = message.substring(sipId.length() + 17, message.length() - 17);
                            // An empty name, or "null" from a null name joined into the string,
                            // leaves any stored name unchanged.
                            if (!"".equals(displayName) && !"null".equals(displayName)) {
                                PreferenceHelper.putDisplayName(sipId, displayName, context);
                            }
                            AppLogger.debug("DMVPhoneManager", "sipId=" + sipId + ",displayName=" + displayName);
                        }
                        break;
                    case 5:
                        if (parts.length == 4 && parts[parts.length - 1].equals("38B86E8C58EA5F1A")) {
                            // The local call is ended first, then listeners learn that the peer
                            // refused it.
                            hangUpCall();
                            if (msgListeners != null && msgListeners.size() > 0) {
                                for (DMMsgListener l : msgListeners) {
                                    l.controlMsgReceived(5, "Refuse Call!");
                                }
                            }
                            AppLogger.debug("DMVPhoneManager", "Refuse Call");
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (msgListeners != null && msgListeners.size() > 0) {
            // Plain text messages are passed to every message listener unchanged.
            for (DMMsgListener l : msgListeners) {
                l.messageReceived(message);
            }
        }
    }

    /******************************* 内部实现方法 **************************************/
    // 设置来电时启动的activity
    protected void setActivityClass(Class<? extends Activity> cls) {
        // Stored only; setLaunchActivity hands it to the service once StartupThread finds it
        // ready.
        this.activityClass = cls;
    }

    // 设置来电时启动的Activity
    private void setLaunchActivity() {
        // With no class set, the service keeps its own launch behaviour.
        if (activityClass != null) {
            LinphoneService.instance().setActivityToLaunchOnIncomingReceived(activityClass);
        }
    }

    /**
     * Main-looper handler for deferred work. Code 26 registers the push token, 27 drops stale
     * previews, 28 sets the push alias, 29 delivers a delayed login failure, and 0 refreshes
     * device names and SNs.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // The Bundle is built by postRegistration with the keys read here.
                case 26:  //向服务器注册推送信息
                    Bundle b = (Bundle) msg.obj;
                    String loginAccount = b.getString("loginAccount");
                    String brands = b.getString("brands");
                    String token = b.getString("token");
                    AppLogger.info("DMVPhoneManager", "向服务器注册信息:" + loginAccount + brands);
                    HttpRequests.registerPushToken(loginAccount, brands, token, new IHttpListener() {
                        @Override
                        public void onSuccess(Object result) {
                            Response<String> response = (Response) result;
                            AppLogger.error("DMVPhoneManager", response.msg);
                        }

                        @Override
                        public void onFail(int i, String failMsg) {
                            AppLogger.error("DMVPhoneManager", failMsg);
                        }
                    });
                    break;

                case 28:  //设置设备别名
                    String account = getLoginAccount();
                    if (account != null && !"".equals(account)) {
                        // The log shows the account with '@' and '.' replaced by '_'. The alias
                        // itself is "dmvphone" followed by the unchanged login account.
                        AppLogger.error("DMVPhoneManager", "SET ALIAS: account : " + account.replaceAll("@", "_").replaceAll("\\.", "_"));
                        PushManager.setPushAlias(getContext(), "dmvphone" + DMVPhoneManager.getInstance().getLoginAccount());
                    }
                    break;
                // Delivers a failure queued by notifyResult 1000 ms earlier, unless a success
                // already cleared pendingCallback.
                case 29:
                    if (pendingCallback != null) {
                        DMException exception = (DMException) msg.obj;
                        pendingCallback.setResult(exception.getErrorCode(), exception);
                        pendingCallback = null;
                    }
                    break;

                // After a successful login, this fetches the user's device list. It caches each
                // device's name and SN by its SIP account, which getDeviceName and
                // getCurrentDeviceSn later read.
                case 0:
                    HttpRequests.queryWhiteUser(getLoginAccount(), DMVPhoneManager.this.password, DMVPhoneManager.this.accountType, new IHttpListener() {
                        @Override
                        public void onSuccess(Object result) {
                            Response<WhiteUserEntity> response = (Response) result;
                            try {
                                // A null reply, a non-zero ret or an empty list leaves the caches
                                // untouched, and failures are ignored.
                                if (response == null || response.ret != 0) {
                                    return;
                                }
                                List<WhiteUserEntity> data = response.data;
                                if (data == null || data.size() == 0) {
                                    return;
                                }
                                for (int i = 0; i < data.size(); i++) {
                                    String dev_type = data.get(i).dev_type;
                                    String dev_name = data.get(i).dev_name;
                                    String dev_voip_account = data.get(i).dev_voip_account;
                                    String community_code = data.get(i).community_code;
                                    String dev_sn = data.get(i).dev_sn;
                                    // Each field is cached only when both it and the SIP account
                                    // are non-empty, so one bad entry does not stop the rest.
                                    if (!TextUtils.isEmpty(dev_name) && !TextUtils.isEmpty(dev_voip_account)) {
                                        PreferenceHelper.putDisplayName(dev_voip_account, dev_name, getContext());
                                    }
                                    if (!TextUtils.isEmpty(dev_sn) && !TextUtils.isEmpty(dev_voip_account)) {
                                        PreferenceHelper.putDeviceSn(dev_voip_account, dev_sn, getContext());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(int i, String failMsg) {
                        }
                    });
                    break;
                // The sweep removes previews older than 19500 ms. It runs 20000 ms after each
                // arrival, so the preview that scheduled it is always gone by then.
                case 27://大于19.5s的预览消息，会被删除
                    removeExpiredDevices();
                    break;

            }
        }
    };

    /**
     * Listeners are told about the preview before it is stored, so a listener calling
     * getVideoDevice right away with the new timestamp finds nothing.
     */
    void onDeviceCallReceived(VideoDeviceEntity device) {
        if (msgListeners != null && msgListeners.size() > 0) {
            for (DMMsgListener l : msgListeners) {
                l.onCallPreviewMsgReceived(device);
            }
        }
        // The arrival time becomes the lookup key passed on to the service or DMPreviewActivity.
        // Two previews in the same millisecond share a key, and the later one replaces the
        // earlier.
        Long timeStamp = System.currentTimeMillis();//开始时间
        videoDevices.put(timeStamp, device);
        // Each preview schedules its own cleanup 20 s later.
        handler.sendEmptyMessageDelayed(27, 20000L);
        // 是否启用来电提醒
        boolean isCallReminder = PreferenceHelper.getPreferenceBoolean(DMConstants.DM_PREF_CALL_REMINDER, false, getContext());
        // Ringing, the notification and the preview screen happen only when call reminders are on,
        // and the default is off.
        if (isCallReminder) {
            LinphoneManager.getInstance().startRinging();
            // 通知栏提示呼叫
            NotificationHelper.showIncomingCallNotification(getContext(), device.dev_name, device.dev_name + " " + getContext().getResources().getString(R.string.dm_request_to_open_the_door), 1);

            // 弹窗显示呼入
            if (LinphoneService.isReady()) {
                // A ready service shows the preview itself. Otherwise the activity is started
                // directly, with NEW_TASK because the context may not be an activity.
                LinphoneService.instance().onPreviewReceived(timeStamp);
            } else if (this.getContext() != null) {
                // The activity gets the timestamp as "connTime" and can fetch the device with
                // getVideoDevice.
                getContext().startActivity(new Intent(getContext(), DMPreviewActivity.class).putExtra("connTime", timeStamp)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

    }

    /**
     * Drops every preview older than 19500 ms; newer ones stay for the next sweep.
     */
    private void removeExpiredDevices() {
        Long currentTime = System.currentTimeMillis();

        if (videoDevices.size() > 0) {
            Iterator<Map.Entry<Long, VideoDeviceEntity>> iterator = videoDevices.entrySet().iterator();
            while (iterator.hasNext()) {
                Long connTime = iterator.next().getKey();
                if (currentTime - connTime > 19500L) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Holder for the lazily created singleton.
     */
    private static class SingletonHolder {
        private static final DMVPhoneManager instance = new DMVPhoneManager();
    }

    /**
     * Starts the service only when it is not already ready. The readiness itself is waited for by
     * StartupThread.
     */
    void startLinphoneService(Context context) {
        if (!LinphoneService.isReady()) {
            context.startService(new Intent(context, LinphoneService.class));
        }
    }

    /**
     * From API 21, asks for a network with a default request. Each onAvailable re-registers when
     * the user is logged in, skipping the 10-second throttle.
     */
    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            AppLogger.error("NetworkCallback", "NetworkCallback startService...");

                            // Only logged-in users are re-registered, so after logout a network
                            // change does nothing.
                            if (GlobalState.isLoggedIn(getContext())) {
                                DMVPhoneModel.startDMService(getContext());
                                startRegistration(getContext(), null);
                            }
                        }
                    });
                }
            } catch (NoClassDefFoundError e) {
                // Both errors are logged and otherwise ignored, leaving the app without
                // network-triggered re-registration.
                AppLogger.error("DMVPhoneManager", "registNetWordCallBack NoClassDefFoundError");
            } catch (SecurityException s) {
                AppLogger.error("DMVPhoneManager", "not granted the permissions: android.permission.CHANGE_NETWORK_STATE");
            }
        }
    }

    // 首个Activity创建或启动时尝试重新启动服务
    private void registerActivityLifecycle() {
        ((Application) getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                AppLogger.info("DMVPhoneManager", "ApplicationLife onActivityCreated count=" + activityCount);
                // The first activity created after the count reaches zero tries a service restart.
                if (activityCount == 0) {
                    startServiceIfNeeded();
                }
                activityCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppLogger.info("DMVPhoneManager", "ApplicationLife onActivityStarted count2=" + startedActivityCount);
                // A start while no activity was visible, meaning the app returns to the
                // foreground, tries a service restart, subject to the checks in
                // startServiceIfNeeded.
                if (startedActivityCount == 0) {

                    startServiceIfNeeded();
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppLogger.info("DMVPhoneManager", "ApplicationLife onActivityStopped count2=" + startedActivityCount);
                // Paired with onActivityStarted so the count returns to zero when the last
                // activity stops.
                startedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppLogger.info("DMVPhoneManager", "ApplicationLife onActivityDestroyed count=" + activityCount);
                // Paired with onActivityCreated.
                activityCount--;
            }
        });
    }

    /**
     * Re-registers with stored credentials. The getter calls refill empty fields from preferences
     * so StartupThread can read them. The given callback, even null, replaces pendingCallback.
     */
    private int startRegistration(Context context, final DMCallback callback) {
        if (!GlobalState.isInitialized(getContext())) {
            AppLogger.error("DMVPhoneManager", "Please init sdk first!");
            return DMErrorReturn.ERROR_UNINITIALIZED;
        } else {
            this.pendingCallback = callback;
            getVoipAccount();
            getVoipPassword();
            this.startSession();
        }
        return 0;
    }

    private void initAll(Context context) {

        // Config is loaded first because later steps read the server address and keep-alive from
        // it.
        DMConfigManager.getInstance().init(context);
        if (!AppLogger.isEnabled()) {
            // Linphone log collection is turned off when app logging is disabled.
            LinphoneCoreFactory.instance().enableLogCollection(false);
        }

        // Makes sure the context field is filled before the service and callbacks use it.
        this.getContext();
        // 初始化推送
        PushManager.initPushChannels(context);
        startLinphoneService(context);
        registerNetworkCallback();
        // The cast requires the stored context to be the Application, otherwise it throws
        // ClassCastException.
        registerActivityLifecycle();
        NotificationHelper.getInstance().initialize(context);

    }

    /**
     * Besides checking the process, the main-process branch stores the context and marks the SDK
     * initialised. Every init variant depends on this.
     */
    private boolean checkMainProcess(Context context) {
        boolean isMain = true;
        if (!isMainProcess(context)) {
            Log.e("DMVPhoneManager", "enter the service process!");
            isMain = false;
        } else {
            this.context = context;
            GlobalState.setInitialized(true, getContext());
        }

        return isMain;
    }

    /**
     * The current process counts as main only when its name equals the package name, ignoring
     * case. A ":service"-style process name fails this check.
     */
    private boolean isMainProcess(Context context) {
        String processName = this.findProcessName(context, Process.myPid());
        Log.d("DMVPhoneManager", "process app name : " + processName);

        return processName != null && processName.equalsIgnoreCase(context.getPackageName());
    }

    /**
     * Fetches SIP credentials for the app login. Non-empty credentials are saved and then
     * registered. Empty ones give ERROR_WITHOUT_VIDEO_ACCOUNT, missing ones ERROR_SDK_TOKEN with
     * the server message, a parse error ERROR_DATA, and a transport failure
     * ERROR_NETWORK_CONNECTION_ERROR.
     */
    private void fetchVoipAccount() {
        HttpRequests.loginVoip(this.loginAccount, this.password, DMVPhoneManager.this.accountType, new IHttpListener() {
            @Override
            public void onSuccess(Object result) {
                VoipEntity response = (VoipEntity) result;
                AppLogger.debug("DMVPhoneManager", response.toString());
                try {
                    if (response.voip_account != null && response.voip_pwd != null) {
                        if (response.voip_account.length() != 0 && response.voip_pwd.length() != 0) {
                            voipAccount = response.voip_account;
                            voipPassword = response.voip_pwd;
                            PreferenceHelper.putPreference(DMConstants.DM_VOIP_ACCOUNT, voipAccount, getContext());
                            PreferenceHelper.putPreference(DMConstants.DM_VOIP_PWD, voipPassword, getContext());
                            PreferenceHelper.putPreference(DMConstants.DM_LOGIN_ACCOUNT, loginAccount, getContext());
                            // Registration starts only after the credentials and login account are
                            // persisted, since StartupThread and the handler read them back.
                            startSession();
                            // Handler message 0 then refreshes device names and SNs for this
                            // account.
                            handler.sendEmptyMessage(0);
                        } else {
                            notifyResult(DMErrorReturn.ERROR_WITHOUT_VIDEO_ACCOUNT, new DMException(DMErrorReturn.ERROR_WITHOUT_VIDEO_ACCOUNT, "Without video account"));
                        }
                    } else {
                        notifyResult(DMErrorReturn.ERROR_SDK_TOKEN, new DMException(DMErrorReturn.ERROR_SDK_TOKEN, response.msg));
                    }
                } catch (Exception e) {
                    notifyResult(DMErrorReturn.ERROR_DATA, new DMException(e));
                }
            }

            @Override
            public void onFail(int i, String failMsg) {
                notifyResult(DMErrorReturn.ERROR_NETWORK_CONNECTION_ERROR, new DMException(DMErrorReturn.ERROR_NETWORK_CONNECTION_ERROR, "Network connection error"));

            }
        });
    }

    /**
     * 向服务器查询设备对应的VPhone账号，然后拨打
     */
    private void placeCall(String dstAccount, int callMode, final String usrName) {
        // Looks up the SIP account for dstAccount (type 32 sent as 2). It sends the type-4 name
        // message and then dials. Every failure is only logged, so callers see no error.
        if (GlobalState.isLoggedIn(getContext())) {
            HttpRequests.fetchVoipAccount(dstAccount, callMode == 32 ? 2 : callMode, new IHttpListener() {
                @Override
                public void onSuccess(Object result) {
                    VoipEntity response = (VoipEntity) result;
                    AppLogger.error("DMHttpHelper", response.toString());
                    try {
                        int ret = response.ret;
                        if ("ok".equals(response.msg)) {
                            peerAccount = response.voip_account;
                            // An empty SIP account in an "ok" reply means the device is not bound,
                            // and nothing is dialled.
                            if (!"".equals(peerAccount)) {
                                String sipAddress = "sip:" + peerAccount + "@" + DMConfigManager.getInstance().getVideoServerIp() + ":"
                                        + DMConfigManager.getInstance().getVideoServerPort();
                                String displayName;
                                // Display name priority: usrName, then the login account, then an
                                // empty string.
                                if (usrName != null && !"".equals(usrName)) {
                                    displayName = usrName;
                                } else if (getLoginAccount() != null && !"".equals(getLoginAccount())) {
                                    displayName = getLoginAccount();
                                } else {
                                    displayName = "";
                                }
                                // The name message goes before the call so the callee can show the
                                // caller's name while it rings.
                                sendChatMessage("ControlDevice:4:" + getVoipAccount() + ":" + displayName + ":38B86E8C58EA5F1A", peerAccount);
                                LinphoneManager.getInstance().newOutgoingCall(sipAddress, displayName);
                            } else {
                                AppLogger.debug("DMVPhoneManager", "Unbound VPhone Account,呼叫失败:821");
                            }
                        } else {
                            AppLogger.debug("DMVPhoneManager", "呼叫失败,ret=" + ret);
                        }
                    } catch (Exception e) {
                        AppLogger.error("呼叫出错了：" + e.toString());
                    }
                }

                @Override
                public void onFail(int i, String failMsg) {
                    AppLogger.error("DMVPhoneManager", "呼叫失败,网络错误");
                }
            });
        } else {
            AppLogger.debug("DMVPhoneManager", "User not login");
        }
    }

    /**
     * 请求服务器远程开门
     */
    private void requestRemoteOpen(String sn) {
        // Asks the server to unlock the device with this SN; the result is only logged.
        HttpRequests.requestDelayedUnlock(sn, 5, new IHttpListener() {
            @Override
            public void onSuccess(Object result) {
                RemoteEntity response = (RemoteEntity) result;
                if (response.ret == 0) {
                    AppLogger.error("DMVPhoneManager",
                            getContext().getResources().getString(R.string.dm_open_succeed) + ":" + response.msg);
                } else {
                    AppLogger.error("DMVPhoneManager",
                            getContext().getResources().getString(R.string.dm_open_fail) + ":" + response.msg);
                }
            }

            @Override
            public void onFail(int i, String failMsg) {
                AppLogger.error("DMVPhoneManager",
                        getContext().getResources().getString(R.string.dm_open_fail) + failMsg);
            }
        });
    }

    /**
     * Searches the running processes for this pid. A name is returned only when it is also an
     * installed package name; otherwise the result is null.
     */
    private String findProcessName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            PackageManager pm = context.getPackageManager();

            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();

                try {
                    if (info.pid == pid) {
                        // 进程名不是已安装的包名时抛出异常，继续查找
                        pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                        processName = info.processName;
                        return processName;
                    }
                } catch (Exception ex) {

                }
            }
        }

        return processName;
    }

    /**
     * A core error while saving the account is passed to callbacks as ERROR_DATA.
     */
    private void loginSipAccount(String username, String password, String domain) {
        try {
            saveAccount(username, password, domain);

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            notifyResult(DMErrorReturn.ERROR_DATA, new DMException(e));
        }
    }

    /**
     * An empty selection enables every video codec. Otherwise only codecs whose MIME equals the
     * selection exactly stay enabled, for example "VP8" enables VP8 and disables H264.
     */
    private void applyVideoCodec(LinphoneCore lc, String selectedCodec) {
        try {
            for (final PayloadType pt : lc.getVideoCodecs()) {
                if ("".equals(selectedCodec)) {
                    AppLogger.debug("DMVPhoneManager", "enable codec " + pt.getMime());
                    lc.enablePayloadType(pt, true);
                } else if (pt.getMime().equals(selectedCodec)) {
                    AppLogger.debug("DMVPhoneManager", "enable codec " + pt.getMime());
                    lc.enablePayloadType(pt, true);
                } else {
                    AppLogger.debug("DMVPhoneManager", "disable codec " + pt.getMime());
                    lc.enablePayloadType(pt, false);
                }
            }
        } catch (LinphoneCoreException e) {
            AppLogger.error("DMVPhoneManager", "Set CodecMime Error");
        }

    }

    /**
     * The username doubles as the auth user id, and the domain is "ip:port". The keep-alive period
     * is used as the registration expiry, for example "60" gives 60 seconds.
     */
    private void saveAccount(String username, String password, String domain) throws LinphoneCoreException {

        LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc());
        builder.setUsername(username);
        builder.setUserId(username);
        builder.setPassword(password);
        builder.setDomain(domain);
        // 保活时间
        int expiresTime = Integer.parseInt(DMConfigManager.getInstance().getKeepalivePeriod());
        builder.setExpires(expiresTime);
        if (getLoginAccount() != null) {
            // The login account is shown as the display name when one is known.
            builder.setDisplayName(getLoginAccount());
        }
        // Registers over TCP, and saveNewAccount adds the account to the Linphone preferences.
        builder.setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp).saveNewAccount();
    }

    /**
     * Reads the package's user-visible label. If the package is not found, the current static name
     * is returned.
     */
    private String getAppLabel(Context context, String pkName) {
        PackageManager pm = context.getPackageManager();
        String appName = null;

        try {
            appName = pm.getApplicationInfo(pkName, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = DMVPhoneManager.appName;
        }

        return appName;
    }

    /**
     * Bare account names become sip:<account>@<ip>:<port>. A name already containing "sip" only
     * gets ":<port>" appended. Sending happens only with a core, a non-empty message and a
     * reachable network.
     */
    private void sendChatMessage(final String message, String account) {

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        boolean isNetworkReachable = lc == null ? false : lc.isNetworkReachable();

        String dstAddress = "";
        String videoServerIp = DMConfigManager.getInstance().getVideoServerIp();
        String videoServerPort = DMConfigManager.getInstance().getVideoServerPort();
        if (null != lc) {
            if (account.contains("sip")) {
                dstAddress = account + ":" + videoServerPort;
                chatRoom = lc.getOrCreateChatRoom(dstAddress);
            } else {
                dstAddress = "sip:" + account + "@" + videoServerIp + ":" + videoServerPort;
                chatRoom = lc.getOrCreateChatRoom(dstAddress);
            }

        }
        // When the network is unreachable or the core is gone, the message is dropped without any
        // error.
        if (chatRoom != null && message != null && message.length() > 0 && isNetworkReachable) {
            LinphoneChatMessage msg = chatRoom.createLinphoneChatMessage(message);
            chatRoom.sendChatMessage(msg);
            // The manager becomes the delivery listener once the message is sent.
            msg.setListener(LinphoneManager.getInstance());
        }
    }

    /**
     * Queues push-token registration through handler message 26. It is skipped when no login
     * account is known.
     */
    public void postRegistration(String brands, String token) {

        if ((getLoginAccount() != null) && !"".equals(getLoginAccount())) {
            Bundle mBundle = new Bundle();
            mBundle.putString("loginAccount", getLoginAccount());
            mBundle.putString("brands", brands);
            mBundle.putString("token", token);
            Message msg = new Message();
            msg.obj = mBundle;
            msg.what = 26;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sets the service class that receives push intents.
     */
    void registerPush(Class<? extends TopPushIntentService> clazz) {
        TopPushManager.setIntentService(clazz);
    }

    /******************************* SharedPreferences Getter & Setter ****************************************/
    public String getLoginAccount() {
        // An empty or null field is reloaded from preferences. If preferences hold an empty
        // string, the field stays empty.
        if (loginAccount == null || "".equals(loginAccount)) {
            loginAccount = PreferenceHelper.getPreferenceString(DMConstants.DM_LOGIN_ACCOUNT, getContext());
        }
        return loginAccount;
    }

    public String getVoipAccount() {
        // Same lazy refill as getLoginAccount, from the stored SIP account.
        if (voipAccount == null || "".equals(voipAccount)) {
            voipAccount = PreferenceHelper.getPreferenceString(DMConstants.DM_VOIP_ACCOUNT, getContext());
        }
        return voipAccount;
    }

    public String getVoipPassword() {
        // Same lazy refill, from the stored SIP password.
        if (voipPassword == null || "".equals(voipPassword)) {
            voipPassword = PreferenceHelper.getPreferenceString(DMConstants.DM_VOIP_PWD, getContext());
        }
        return voipPassword;
    }

    /******************************* 拓展api ****************************************/
    boolean hasOutgoingCall() {
        boolean hasOutgoingCall = false;
        LinphoneCall call = null;
        // Any exception while scanning calls is swallowed, and the method returns false.
        try {
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                for (LinphoneCall lCall : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
                    if (LinphoneCall.State.OutgoingInit == lCall.getState()
                            || LinphoneCall.State.OutgoingProgress == lCall.getState()
                            || LinphoneCall.State.OutgoingRinging == lCall.getState()
                            || LinphoneCall.State.OutgoingEarlyMedia == lCall.getState()) {
                        call = lCall;
                        hasOutgoingCall = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (call == null) {
            AppLogger.error("Couldn't find outgoing call");
        }

        return hasOutgoingCall;
    }

    boolean hasIncomingCall() {
        // Returns true when any call is still ringing in IncomingReceived. Exceptions are
        // swallowed, and the method then returns false.
        boolean hasIncomingCall = false;
        LinphoneCall call = null;
        try {
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                for (LinphoneCall lCall : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
                    if (LinphoneCall.State.IncomingReceived == lCall.getState()) {
                        call = lCall;
                        hasIncomingCall = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (call == null) {
            AppLogger.error("Couldn't find incoming call");
        }

        return hasIncomingCall;
    }

    String getRemoteUserName() {
        // Returns an empty string when there is no core or no current call.
        String remoteUserName = "";
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null && lc.getCurrentCall() != null) {
            LinphoneAddress remoteAddress = lc.getCurrentCall().getRemoteAddress();
            lc.getCurrentCall().getRemoteContact();
            remoteUserName = remoteAddress.getUserName();
        }
        return remoteUserName;
    }

    boolean isSpeakerEnabled() {
        return LinphoneManager.getLc().isSpeakerEnabled();
    }

    boolean isMicMuted() {
        return LinphoneManager.getLc().isMicMuted();
    }


    protected void clearAccounts() {

        // Deletes accounts from index 0, reading the count again each time, until none remain. It
        // then removes the core's proxy configs and refreshes registration.
        LinphonePreferences instancePref = LinphonePreferences.instance();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        try {
            // Delete the account(s)
            for (int n = instancePref.getAccountCount(); 0 < n; n = instancePref.getAccountCount()) {
                instancePref.deleteAccount(0);
            }

            if (lc != null) {
                // Also delete the config(s)
                for (LinphoneProxyConfig conf : lc.getProxyConfigList()) {
                    LinphoneManager.getLc().removeProxyConfig(conf);
                }
            }

            // Any failure in these steps is only printed.
            instancePref.getLc().refreshRegisters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取当前正在通话设备的信息，找不到时新建
    VideoDeviceEntity findOrCreateDevice() {

        // Removes previews older than 19500 ms and keeps the last fresh one whose SN matches the
        // current call. Since the TreeMap runs oldest first, the newest match wins.
        Long currentTime = System.currentTimeMillis();
        VideoDeviceEntity remoteDevice = null;
        String sn = getCurrentDeviceSn();
        if (videoDevices.size() > 0) {
            Iterator<Map.Entry<Long, VideoDeviceEntity>> iterator = videoDevices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, VideoDeviceEntity> entry = iterator.next();
                Long connTime = entry.getKey();
                VideoDeviceEntity device = entry.getValue();
                if (currentTime - connTime > 19500L) {
                    iterator.remove();
                    continue;
                }
                if ((device.dev_sn != null) && device.dev_sn.equals(sn)) {

                    remoteDevice = device;
                }
            }
        } else {
            remoteDevice = null;
        }

        // With no match, a new entry is built from the cached SN and name for the current call's
        // remote user. Either field may be empty if handler message 0 never cached it.
        if (remoteDevice == null) {
            remoteDevice = new VideoDeviceEntity();
            remoteDevice.dev_sn = sn;
            remoteDevice.dev_name = getDeviceName(this.getContext());
        }

        return remoteDevice;
    }

    /**
     * Looks up the SN cached for the current call's remote SIP username. The cache is filled by
     * handler message 0 after login.
     */
    String getCurrentDeviceSn() {

        return PreferenceHelper.getDeviceSn(getRemoteUserName(), this.getContext());

    }
}
