/*
 * Static entry points that forward call events to the DMVPhoneManager singleton, so receivers and
 * CallReporter never touch the manager directly.
 */
package com.veltebex.vphone.inter;

import android.content.Context;

import com.veltebex.vphone.entity.VideoDeviceEntity;

import org.linphone.core.LinphoneCall;

public class CallFacade {
    public static void handleCallCode(int code) {
        // The code is passed through unchanged to dispatchDtmf.
        DMVPhoneManager.getInstance().dispatchDtmf(code);
    }


    public static void startCall(VideoDeviceEntity entity) {
        DMVPhoneManager.getInstance().onDeviceCallReceived(entity);
    }

    public static void onMessageReceived(String message, Context context) {
        DMVPhoneManager.getInstance().onMessageReceived(message,context);
    }

    public static void onCallStateChanged(LinphoneCall.State state,String from) {
        DMVPhoneManager.getInstance().notifyCallState(state,from);
    }

    /**
     * HookReceiver only forwards the DMConstants.HOOK_OFF and HOOK_ON values here.
     */
    public static void onHookStatus(int status) {
        DMVPhoneManager.getInstance().dispatchHandleState(status);
    }
}
