/*
 * Tracks the device of the current incoming call and sends numbered call actions to the server
 * through HttpRequests. onCallStart stores the device's serial, room, name and preview URL in
 * static fields, reports ringing, and then opens the call screen. The screen opens after the
 * preview image has loaded, or at once when there is no preview URL. The report methods read the
 * same static fields. dispatchOpenRequest drops repeated open requests for the same device that
 * arrive within two seconds.
 */
package com.veltebex.vphone.inter;

import android.graphics.Bitmap;

import com.veltebex.vphone.dispatch.MainThreadDispatcher;
import com.veltebex.vphone.dispatch.callback.Callback;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.HttpRequests;
import com.veltebex.vphone.util.ImageUtil;
import com.thinmoo.httplib.IHttpListener;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CallReporter {
    /**
     * Shared by every call and set only in onCallStart, so any report sent later in the process
     * uses the last device stored there.
     */
    private static String devSn, roomId, devName, captureImage;
    private static String logTag = "DMCurCallData";
    /**
     * Key and time of the last open request that was actually dispatched; dispatchOpenRequest uses
     * them to drop duplicates.
     */
    private static String lastEntityKey = "";
    private static Long lastOpenTime = 0L;

    public static void reportCallRinging() {
        uploadCallAction(203);
    }

    /**
     * Sends the action code asynchronously, and the result is only logged. When the stored serial
     * or room is null or empty, it falls back to the manager's current device serial and the
     * remote SIP user name.
     */
    private static void uploadCallAction(final int action) {
        String devSn = CallReporter.devSn;
        String roomId = CallReporter.roomId;
        if ((devSn == null || devSn.length() == 0))
            devSn = DMVPhoneManager.getInstance().getCurrentDeviceSn();

        if ((roomId == null || roomId.length() == 0)) roomId = getRemoteUserName();

        HttpRequests.reportDoorEvent(DMVPhoneManager.getInstance().getLoginAccount(), devSn, roomId, action, new IHttpListener() {
            @Override
            public void onSuccess(Object entity) { handleResponse((RemoteEntity) entity); }

            private void handleResponse(RemoteEntity response) {
                if (0 == response.ret) {
                    AppLogger.error(logTag, "upload call action success");
                }
                else {
                    AppLogger.error(logTag, "upload call action fail :" + response.msg);
                }
            }

            @Override
            public void onFail(int errorCode, String failMsg) {
                AppLogger.error(logTag, "upload call cation fail : " + failMsg);
            }
        });
    }

    /**
     * The entity's fields are copied into the statics before the ringing report, so that report
     * already carries this call's serial and room.
     */
    public static void onCallStart(final VideoDeviceEntity entity) {
        devSn = entity.dev_sn;
        roomId = entity.room_id;
        devName = entity.dev_name;
        captureImage = entity.capture_image;
        reportCallRinging();
        // 读取预览图
        if ((captureImage != null && captureImage.length() > 0)) {
            // A non-daemon one-shot timer delays the image download by 1200 ms. run() cancels the
            // timer first, so its thread ends after this single task.
            final Timer timer = new Timer(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Both outcomes dispatch the open request, so a failed download still opens
                    // the call, just without entity.bitmap.
                    ImageUtil.loadBitmapAsync(entity.capture_image, new ImageUtil.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            entity.bitmap = bitmap;
                            dispatchOpenRequest(entity);
                        }

                        @Override
                        public void onError(String error) {
                            dispatchOpenRequest(entity);
                        }
                    });
                }
            }, 1200L);
        } else {
            AppLogger.error(logTag, "Getting a preview picture download link failure");
            dispatchOpenRequest(entity);
        }
    }

    public static void reportCallHangup() {
        uploadCallAction(207);
    }

    public static void reportCallConnected() {
        uploadCallAction(204);
    }

    /**
     * Duplicates are detected by entity.toString() and measured from the last dispatched request.
     * For example, a request dispatched at t=10000 ms followed by the same entity at 11500 ms is
     * dropped (1500 < 2000), while one at 12100 ms is dispatched. A dropped request does not move
     * lastOpenTime.
     */
    private static void dispatchOpenRequest(final VideoDeviceEntity entity) {
        if (lastEntityKey.equals(entity.toString())
                && (System.currentTimeMillis() - lastOpenTime) < 2000L) {
            AppLogger.debug(logTag, "Receive the same open request message!");
        } else {
            lastOpenTime = System.currentTimeMillis();
            lastEntityKey = entity.toString();
            // CallFacade.startCall is handed to MainThreadDispatcher.runBlocking instead of being
            // run on the timer or image-callback thread.
            MainThreadDispatcher.runBlocking(new Callback() {
                @Override
                public void call() {
                    CallFacade.startCall(entity);
                }
            });
        }
    }

    public static void reportCallReject() {
        uploadCallAction(206);
    }

    /**
     * Returns "" when the Linphone core is destroyed or there is no current call. Otherwise it
     * returns the user part of the remote address.
     */
    private static String getRemoteUserName() {
        String remoteUserName = "";
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            LinphoneCall currentCall = lc.getCurrentCall();
            if (currentCall != null) {
                LinphoneAddress remoteAddress = currentCall.getRemoteAddress();
                currentCall.getRemoteContact();
                remoteUserName = remoteAddress.getUserName();
            }
        }
        return remoteUserName;
    }
}
