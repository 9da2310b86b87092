/*
 * Holds two unrelated helpers. One downloads and decodes an image on a new thread and reports the
 * outcome through a callback. The other checks whether a process with a given name is among the
 * running app processes.
 */
package com.veltebex.vphone.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ImageUtil {
	// 异步通过网络（url）加载图片
	public static void loadBitmapAsync(final String url,
			final BitmapCallback callback) {
		// Each call starts a new thread, and the callback runs on that thread, not on the main
		// thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					URL imageURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) imageURL
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// decodeStream returns null when the bytes are not a decodable image, and that
					// null goes to onBitmapLoaded rather than onError.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					callback.onBitmapLoaded(bitmap);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					callback.onError("图片加载失败："+e.getLocalizedMessage());
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError("图片加载失败："+e.getLocalizedMessage());
				}
			}
		}).start();
	}

	public interface BitmapCallback {
		public void onBitmapLoaded(Bitmap bitmap);

		public void onError(String error);
	}

	/**
	 * True if any running process name equals packageName exactly; the loop visits every entry
	 * without stopping early. For example, with only "com.x:remote" running, "com.x" gives false.
	 */
	public static boolean isProcessRunning(Context ctx, String packageName) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		boolean isExist = false;
		for (RunningAppProcessInfo appProcess : procInfos) {
			isExist = appProcess.processName.equals(packageName) || isExist;
		}
		return isExist;
	}
}
