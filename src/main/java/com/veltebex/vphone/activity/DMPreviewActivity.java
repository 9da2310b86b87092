/*
 * Looks up the door device stored under the connTime extra. If one is found, it shows a
 * DoorRequestDialog with the device's name and preview bitmap. Confirming asks the app server for
 * a delayed unlock of that device, with a delay of 5, and logs the reply. In every outcome the
 * ringtone stops and the activity finishes.
 */
package com.veltebex.vphone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.thinmoo.httplib.IHttpListener;
import com.veltebex.vphone.R;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.inter.DMVPhoneManager;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.DoorRequestDialog;
import com.veltebex.vphone.util.HttpRequests;

import org.linphone.LinphoneManager;

/**
 * Shows the door-call preview of the device received at the "connTime" extra and lets the user open
 * its door. It finishes when its dialog is dismissed: by the countdown, back, Cancel or Open door.
 */
public class DMPreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final VideoDeviceEntity device = DMVPhoneManager.getInstance()
                .getVideoDevice(getIntent().getLongExtra("connTime", 0L));
        // A missing extra reads as 0. With no device stored for that time there is nothing to
        // show, so the activity closes at once.
        if (device == null) {
            finish();
            return;
        }
        DoorRequestDialog dialog = new DoorRequestDialog(this, R.style.DMDialog, device.dev_name, device.bitmap,
                new DoorRequestDialog.ConfirmListener() {
                    @Override
                    public void onResult(Dialog d, boolean confirmed) {
                        if (confirmed) {
                            // The listener only logs: ret 0 counts as opened, any other ret or a
                            // failure as not opened, each with the server's text.
                            HttpRequests.requestDelayedUnlock(device.dev_sn, 5, new IHttpListener<RemoteEntity>() {
                                @Override
                                public void onSuccess(RemoteEntity result) {
                                    AppLogger.info("DMPreviewActivity", getString(result.ret == 0
                                            ? R.string.dm_open_succeed : R.string.dm_open_fail) + ":" + result.msg);
                                }

                                @Override
                                public void onFail(int code, String message) {
                                    AppLogger.error("DMPreviewActivity", getString(R.string.dm_open_fail) + message);
                                }
                            });
                            // Only the confirmed path dismisses the dialog here; finish below
                            // closes the activity in both cases.
                            d.dismiss();
                        }
                        LinphoneManager.getInstance().stopRinging();
                        finish();
                    }
                });
        // Covers the ways the dialog can close without onResult, such as the countdown or back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
