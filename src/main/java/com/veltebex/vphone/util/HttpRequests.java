/*
 * Builds the app's POST requests to the server. Every method fills a parameter map and logs the
 * target URL taken from DMConfigManager. It then captures the expected response type with a Gson
 * TypeToken and sends the request through EasyHttpClient with a 10000 ms timeout. The listener is
 * handed to the builder to receive the result.
 */
package com.veltebex.vphone.util;

import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.entity.network.VoipEntity;
import com.veltebex.vphone.entity.network.WhiteUserEntity;
import com.veltebex.vphone.inter.DMConfigManager;
import com.google.gson.reflect.TypeToken;
import com.thinmoo.httplib.EasyHttpClient;
import com.thinmoo.httplib.IHttpListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class HttpRequests {

    /**
     * Sends account and account_type unchanged to the call URL; the reply is parsed as a
     * VoipEntity.
     */
    public static void fetchVoipAccount(String account,int accountType ,IHttpListener<VoipEntity> l) {
        final Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("account_type", accountType);
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getCallUrl());
        // The anonymous TypeToken subclass keeps the full generic type at runtime, which a plain
        // class literal cannot do for types such as Response<WhiteUserEntity>.
        Type voipType = new TypeToken<VoipEntity>() {
        }.getType();
        EasyHttpClient.RequestBuilder<VoipEntity> requestBuilder
                = new EasyHttpClient.RequestBuilder<VoipEntity>(
                DMConfigManager.getInstance().getCallUrl(), voipType, l);
        // request() comes last, after the parameters, method and timeout are all set on the
        // builder.
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

    /**
     * Same shape as fetchVoipAccount but also sends the password, against the login URL.
     */
    public static void loginVoip(String account, String password,int accountType, IHttpListener<VoipEntity> l) {
        final Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("account_type",accountType);
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getLoginUrl());
        Type voipType = new TypeToken<VoipEntity>() {
        }.getType();
        EasyHttpClient.RequestBuilder<VoipEntity> requestBuilder
                = new EasyHttpClient.RequestBuilder<VoipEntity>(
                DMConfigManager.getInstance().getLoginUrl(), voipType, l);
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

    /**
     * Unlike the other requests, this one normalises its inputs so every parameter is present.
     */
    public static void reportDoorEvent(String account, String devSn, String roomId, int eventType,
                                     IHttpListener<RemoteEntity> l) {
        final Map<String, Object> params = new HashMap<>();
        // A null serial or account is sent as an empty string rather than null.
        params.put("dev_sn", devSn == null ? "" : devSn);
        params.put("app_account", account == null ? "" : account);
        try {
            // room_id goes as an integer: "0305" becomes 305, while null, empty or non-numeric
            // text such as "12a" throws NumberFormatException and is sent as 0.
            params.put("room_id", Integer.parseInt(roomId));
        } catch (NumberFormatException t) {
            params.put("room_id", 0);
        }
        params.put("event_type", eventType);
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getEventUrl());
        Type remoteType = new TypeToken<RemoteEntity>() {
        }.getType();
        EasyHttpClient.RequestBuilder<RemoteEntity> requestBuilder
                = new EasyHttpClient.RequestBuilder<>(DMConfigManager.getInstance().getEventUrl(),
                remoteType, l);
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

    /**
     * Sends the push registration id as token, together with the brands string; phone is always
     * sent as android.
     */
    public static void registerPushToken(String account, String brands,String registrationId, IHttpListener<com.veltebex.vphone.entity.network.Response> l) {
        final Map<String, Object> params = new HashMap<>();
        params.put("account",account);
        params.put("token", registrationId);
        params.put("brands",brands);
        params.put("phone", "android");
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getLoginInfoUrl());
        Type responseType = new TypeToken<com.veltebex.vphone.entity.network.Response>(){}.getType();
        EasyHttpClient.RequestBuilder<com.veltebex.vphone.entity.network.Response>  requestBuilder
                = new EasyHttpClient.RequestBuilder<>(DMConfigManager.getInstance().getLoginInfoUrl(), responseType, l);
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

    /**
     * delay is passed through as given; the reply is parsed as a RemoteEntity.
     */
    public static void requestDelayedUnlock(String devSn, int delay,IHttpListener<RemoteEntity> l) {
        final Map<String, Object> params = new HashMap<>();
        params.put("dev_sn", devSn);
        params.put("delay", delay);
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getRemoteControlUrl());
        Type remoteType = new TypeToken<RemoteEntity>() {
        }.getType();
        EasyHttpClient.RequestBuilder<RemoteEntity> requestBuilder
                = new EasyHttpClient.RequestBuilder<>(
                DMConfigManager.getInstance().getRemoteControlUrl(), remoteType, l);
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

    /**
     * Same parameters as loginVoip, against the whitelist URL, with the reply parsed as a Response
     * wrapping WhiteUserEntity.
     */
    public static void queryWhiteUser(String account, String password,int accountType, IHttpListener<com.veltebex.vphone.entity.network.Response<WhiteUserEntity>> l) {
        final Map<String, Object> params = new HashMap<>();
        params.put("account",account);
        params.put("password", password);
        params.put("account_type",accountType);
        AppLogger.info("DMHttpHelper", "url:" + DMConfigManager.getInstance().getWhitelistUrl());
        Type responseType = new TypeToken<com.veltebex.vphone.entity.network.Response<WhiteUserEntity>>() {
        }.getType();
        EasyHttpClient.RequestBuilder<com.veltebex.vphone.entity.network.Response<WhiteUserEntity>> requestBuilder
                = new EasyHttpClient.RequestBuilder<>(DMConfigManager.getInstance().getWhitelistUrl(), responseType, l);
        requestBuilder.setParams(params).setRequestMethod("POST").setTimeOut(10000).request();
    }

}
