/*
 * Shows a request dialog with the caller's message, an optional snapshot bitmap and a 20-second
 * countdown while the phone rings. onCreate sets the layout and calls initViews, which looks up
 * the views, wires both buttons to onClick and starts the timer. The chosen answer goes to the
 * ConfirmListener. The timer's end, or back, dismisses the dialog and stops ringing through
 * LinphoneManager.
 */
package com.veltebex.vphone.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.vphone.R;

import org.linphone.LinphoneManager;

public class DoorRequestDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private String submitLabel;

    private String cancelLabel;

    private String titleText;

    private ConfirmListener listener;

    private Button submitButton;

    private Button cancelButton;

    private ImageView snapView;

    private Bitmap snapBitmap;

    private TextView contentText;

    private TextView titleView;

    private String message;

    private TextView countDownText;

    public interface ConfirmListener{
        public void onResult(Dialog dialog, boolean confirmed);
    }

    /**
     * Stores the inputs only; views are built later in onCreate, so setTitleText must be called
     * before the dialog is first shown to take effect.
     */
    public DoorRequestDialog(Context context, int theme, String message, Bitmap snapBitmap,
                             ConfirmListener listener) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.snapBitmap = snapBitmap;
        this.listener = listener;

    }

    private void initViews() {
        countDownText = (TextView) findViewById(R.id.tv_count_down);
        contentText = (TextView) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        submitButton = (Button) findViewById(R.id.submit);
        snapView = (ImageView) findViewById(R.id.iv_snapPhoto);

        submitButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        // The content is the message, the open-door request string, a blank line and the
        // connection notice; with an empty or null message the layout's own text stays.
        if (!TextUtils.isEmpty(message)) {
            StringBuffer sb = new StringBuffer();
            sb.append(message);
            sb.append(context.getResources().getString(R.string.dm_request_to_open_the_door))
                .append("\n\n");
            sb.append(context.getResources().getString(R.string.dm_the_call_is_in_the_connection));
            contentText.setText(sb);
        }
        if (!TextUtils.isEmpty(submitLabel))
            submitButton.setText(submitLabel);
        if (!TextUtils.isEmpty(cancelLabel)) {
            cancelButton.setText(cancelLabel);
        }
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (snapBitmap != null) {
            snapView.setImageBitmap(snapBitmap);
        }
        // 20000 ms in 1000 ms steps. The timer is local and not kept, so dismissing through a
        // button does not stop it, and onFinish checks isShowing instead.
        CountDownTimer countDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, and a single digit is zero-padded: 8500 ms left
                // gives 8 and shows 08s.
                String second = String.valueOf(millisUntilFinished / 1000);
                if (second.length() == 1) {
                    second = "0" + second;
                }
                countDownText.setText(second + "s");
            }

            @Override
            public void onFinish() {
                // The end of the countdown dismisses without calling the listener.
                if (isShowing()) {
                    dismiss();
                    LinphoneManager.getInstance().stopRinging();
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public DoorRequestDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    /**
     * Back does what the countdown's end does, then finishes the hosting activity, so the context
     * must be an Activity or the cast throws.
     */
    public void onBackPressed() {
        dismiss();
        LinphoneManager.getInstance().stopRinging();
        ((Activity) context).finish();
    }

    public void onClick(View v) {
        int id = v.getId();
        // Cancel reports false and closes the dialog itself; submit only reports true and leaves
        // dismissing to the listener.
        if (id == R.id.cancel) {
            if (listener != null) {
                listener.onResult(this, false);
            }

            dismiss();
        } else if (id == R.id.submit) {
            if (listener != null) {
                listener.onResult(this, true);
            }
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_dialog_commom);
        // Together with the back override, this makes buttons, back or the timer the only ways out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }
}
