/*
 * Shows toasts from any thread by posting to the main looper. One shared Toast is reused, so a new
 * message replaces the visible text instead of queuing another toast.
 */
package com.veltebex.vphone.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast = null;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Object toastLock = new Object();

	public static void showToast(final Context context, final String message) {
		showToastWithDuration(context, message, Toast.LENGTH_SHORT);
	}

	// 开启新线程处理toast
	public static void showToastWithDuration(final Context context,
			final String message, final int duration) {
		// The new thread only posts the work; the Toast is created and updated on the main thread
		// through mainHandler.
		new Thread(new Runnable() {
			public void run() {
			mainHandler.post(new Runnable() {
				public void run() {
					synchronized (toastLock) {
						if (toast != null) {
							toast.setText(message);
							toast.setDuration(duration);
						} else {
							// The shared toast is built with the first caller's context, and later
							// messages reuse it.
							toast = Toast.makeText(context, message, duration);
						}
						toast.show();
					}	
				}
			});
			}
		}).start();
		
	}
}
