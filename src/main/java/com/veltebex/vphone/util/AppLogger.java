package com.veltebex.vphone.util;

import android.util.Log;

/**
 * Simple logging utility for development. Logs messages to <code>logcat</code>.
 * Logging can be turned off.
 * 
 */
public class AppLogger {
	/**
	 * Logging is off by default, so nothing is written until setEnabled(true).
	 */
	private static boolean enabled = false;
	private static boolean traceEnabled = false;
	// 当前的logger级别: 'v' 输出全部级别, 其它级别只输出相同级别的消息 ('d' 同时输出 'i')
	private static char level = 'v';
	private static String defaultTag = "TAG";
	/**
	 * Unused by the methods here; every call uses the tag it is given or defaultTag.
	 */
	private static String tagOverride = null;

	/**
	 * 调试消息
	 * 
	 * @param message
	 *            消息.
	 */
	public static void debug(Object message) {
		debug(defaultTag, message);
	}

	public static void debug(String tag, Object message) {
		debug(tag, message, null);
	}

	/**
	 * 调试消息
	 * 
	 * @param message
	 *            消息.
	 * @param t
	 *            异常.
	 */
	public static void debug(String tag, Object message, Throwable t) {
		// Throws NullPointerException when message is null, as do all the level methods.
		log(tag, message.toString(), t, 'd');
	}

	private static void log(String tag, String message, Throwable t, char messageLevel) {
		if (enabled) {
			// Level 'v' passes every level; 'd' passes both debug and info, and 'e' or 'w' pass
			// only themselves.
			if ('e' == messageLevel && ('e' == level || 'v' == level)) {
				Log.e(tag, message, t);
			} else if ('w' == messageLevel && ('w' == level || 'v' == level)) {
				Log.w(tag, message, t);
			} else if ('d' == messageLevel && ('d' == level || 'v' == level)) {
				Log.d(tag, message, t);
			} else if ('i' == messageLevel && ('d' == level || 'v' == level)) {
				Log.i(tag, message, t);
			} else {
				// skip
			}
		}
	}

	/**
	 * 设置是否显示日志.
	 * 
	 * @param enabled
	 */
	public static void setEnabled(boolean enabled) {
		AppLogger.enabled = enabled;
	}

	public static boolean isEnabled() {
		return AppLogger.enabled;
	}

	/**
	 * 普通消息
	 * 
	 * @param message
	 *            消息.
	 */
	public static void info(Object message) {
		info(defaultTag, message);
	}

	public static void info(String tag, Object message) {
		info(tag, message, null);
	}

	/**
	 * 普通消息
	 * 
	 * @param message
	 *            消息.
	 * @param t
	 *            异常.
	 */
	public static void info(String tag, Object message, Throwable t) {
		log(tag, message.toString(), t, 'i');
	}

	/**
	 * 警告消息
	 * 
	 * @param message
	 *            消息.
	 */
	public static void warn(Object message) {
		warn(defaultTag, message);
	}

	public static void warn(String tag, Object message) {
		warn(tag, message, null);
	}

	/**
	 * 警告消息
	 * 
	 * @param message
	 *            消息.
	 * @param t
	 *            异常.
	 */
	public static void warn(String tag, Object message, Throwable t) {
		log(tag, message.toString(), t, 'w');
	}

	/**
	 * 错误消息
	 * 
	 * @param message
	 *            消息.
	 */
	public static void error(Object message) {
		error(defaultTag, message);
	}

	public static void error(String tag, Object message) {
		error(tag, message, null);
	}

	/**
	 * 错误消息
	 * 
	 * @param message
	 *            消息.
	 * @param t
	 *            异常.
	 */
	public static void error(String tag, Object message, Throwable t) {
		log(tag, message.toString(), t, 'e');
	}
}
