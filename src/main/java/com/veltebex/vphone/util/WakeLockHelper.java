/*
 * Turns the screen on and keeps it dimmed for a bounded time, using one wake lock built per
 * helper.
 */
package com.veltebex.vphone.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    Context context;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	public WakeLockHelper(Context context) {
		this.context = context;

		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP switches the screen on when the lock is acquired, and
		// SCREEN_DIM_WAKE_LOCK keeps it on but dimmed while the lock is held.
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"WakeAndLock");
	}

	public void wakeScreen() {
		// Released by itself once the door request's 20 s countdown is over.
		wakeLock.acquire(20000L);
		AppLogger.info("DMWakeAndLock", "screenOn");
	}
}
