/*
 * Fixed SDK settings: the static `logo` selector decides which video server host and app server
 * base URL the two getters return. Alongside it sit preference and properties-file keys, server
 * path suffixes and hook-status broadcast names. Both getters read `logo` on every call, so
 * reassigning it at runtime changes later results. DMConfigManager falls back to these getters,
 * and to PORT, when its properties file gives no server address.
 */
package com.veltebex.vphone.config;

public class DMConstants {
	/**
	 * Selector values compared against `logo`; only YOHO is public, and the getters give no branch
	 * of their own to YOHO.
	 */
	private static final int THINMOO = 0;
	private static final int YJ = 1;
	public static final int YOHO = 2;
	private static final int ZY = 3;
	private static final int SMART_TALK = 4;
	private static final int ChongQing_JinKe = 5;
	private static final int THINMOO_HUAWEI = 6;
	/**
	 * Returns the video server host for the current `logo`. Every branch except YJ yields the same
	 * address. YOHO (2), or any value not listed, falls through to that same address as well.
	 */
	public static String getDOMAIN() {
		if(logo == THINMOO) {
            return "203.0.113.10";
		}else if(logo == YJ) {
            return "203.0.113.11";
		}
		else if(logo == ZY) {
            return "203.0.113.10";
		}else if(logo == SMART_TALK) {
			return "203.0.113.10";
		}else if(logo == ChongQing_JinKe) {
			return "203.0.113.10";
		}else if(logo == THINMOO_HUAWEI) {
			return "203.0.113.10";
		}
		return "203.0.113.10";
	}

	/**
	 * Default video server port, used by DMConfigManager.getVideoServerPort when the properties
	 * file sets none; it is public and not final, so it can be reassigned.
	 */
	public static String PORT = "55060";

	/*************************************** logo ***************************************/
    public static int logo = THINMOO;

    public static String getUrlBase() {
        if (logo == YJ) {
            return "http://app-server.example:8099";

        } else if (logo == THINMOO) {
            return "http://203.0.113.20:8099";

        } else if (logo == ZY) {
            return "http://203.0.113.21:8099";
        } else if (logo == SMART_TALK) {
			return "http://203.0.113.22:8099";
		} else if (logo == ChongQing_JinKe) {
            return "http://203.0.113.23:8099";
        } else if (logo == THINMOO_HUAWEI) {
			return "http://203.0.113.24:8099";
		} else {
            return "http://203.0.113.20:8099";
        }
    }
    
	/**
	 * Keys under which login and account values are stored, kept apart from the sp_config keys
	 * below.
	 */
	public static final String DM_LOGIN_ACCOUNT = "dm_loginaccount";
	public static final String DM_VOIP_ACCOUNT = "voip_account";
	public static final String DM_VOIP_PWD = "voip_pwd";
	public static final String DM_PREF_DEVSN = "dm_devsn";
	public static final String DM_PREF_ISLOGINSUCCESS = "dm_isloginsuccess";
	public static final String DM_PREF_DISPLAYNAME = "dm_displayname";

	// sp_config
	// 视频分辨率
	public static final String DM_PREF_VIDEOSIZE = "dm_videosize";
	// 视频旋转角度
	public static final String DM_PREF_VIDEOROTATION = "dm_set_videoRotation";
	// 设置编码
	public static final String DM_PREF_VIDEOCODEC = "dm_videocodec";
	// 设置摄像头
	public static final String DM_PREF_CAMERAID = "dm_set_cameraid";

	// 是否使用视频
	public static final String DM_PREF_ENABLEVIDEO = "dm_pref_enablevideo";
	// 是否需要surface
	public static final String DM_PREF_HASSURFACE = "dm_hasSurface";
	// 是否自动接听
	public static final String DM_PREF_AUTOACCEPT = "dm_autoAccept";
	// 是否接听提示音
	public static final String DM_PREF_CALL_REMINDER = "dm_call_reminder";
	// 接听黑名单
	public static final String DM_PREF_BLACKLIST = "dm_blacklist";
	// 初始化
	public static final String DM_PREF_INITIALIZATION = "dm_pref_initialization";

	/**
	 * Properties-file key read by DMConfigManager.getKeepalivePeriod.
	 */
	public static final String DM_CONFIG_KEEPALIVE_PERIOD = "keepalive_period";

	public static final String IS_TAG_SET_SUCCESS = "is_tag_set_success";
	
	/*************************************** https ***************************************/
	public static final String SUCCESS = "success";

	// 登录云对讲服务器
	public static final String URL_LOGIN2VPHONE = "/veltebex/vphone/login";
	// 手机信息上报
	public static final String URL_MODIFY_ANDROID_INFO = "/veltebex/vphone/login/info";
	// 远程控制-开锁
	public static final String URL_REMOTE_CONTROL = "/veltebex/vphone/remote_control";
	// 事件通知
	public static final String URL_CALL_EVENT = "/veltebex/vphone/event";
	// 呼叫对方
	public static final String URL_CALLVPHONE = "/veltebex/vphone/call";
	// 白名单更新
	public static final String URL_WHITELIST = "/veltebex/vphone/whitelist";
	// 上传crash日志
	public static final String UPLOAD_CRASH_URL = "/veltebex/app/file/logs?type=doorphone";

	/*************************************** Broadcasts ***************************************/
	// data extra
	public static final int HOOK_ON = 1;
	/**
	 * HOOK_ON and HOOK_OFF are the two extra values for hook status; two separate action strings
	 * are declared for that status.
	 */
	public static final int HOOK_OFF = 0;
	public static final String ACTION_HOOK_STATUS2 = "cn.kaer.pstn.hookstatus";
	public static final String ACTION_HOOK_STATUS = "cn.thinmoo.manager.hookstatus";

}
