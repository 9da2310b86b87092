/*
 * Sets up TopPush vendor channels from values in the app manifest's meta-data. It also sets the
 * push alias and stops push. initPushChannels reads the app IDs and keys, registers each vendor
 * channel whose values are present, always registers the Getui channel, and then installs a
 * channel selector and PushIntentService as the intent service.
 */
package com.veltebex.vphone.inter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.veltebex.vphone.service.PushIntentService;
import com.veltebex.vphone.util.AliasValidator;
import com.veltebex.vphone.util.AppLogger;
import com.thinmoo.toppush.core.PushChannel;
import com.thinmoo.toppush.core.TopPushManager;

import java.util.Map;

public class PushManager {

    /**
     * Returns "" when the package lookup fails, when the manifest has no meta-data, or when the
     * key is absent or not a string. Bundle.getString yields null for non-string values. The first
     * "toppush" in the value is then removed, so "toppush12345" becomes "12345".
     */
    private static String readMetaData(final String key, final Context context) {
        String str = "";
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager()
                            .getApplicationInfo(
                                    context.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data; the key is then missing.
            str = applicationInfo.metaData == null ? "" : applicationInfo.metaData.getString(key);
            if (str == null || str.equals("")) {
                str = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            str = "";
        }
        // This runs on every path, so str must be non-null here, and each branch above guarantees
        // that.
        str = str.replaceFirst("toppush", "");
        AppLogger.info("TopPush", key + ":" + str);
        return str;
    }

    static void initPushChannels(Context context) {
        String huaweiAppId = readMetaData("com.thinmoo.toppush.HUAWEI_APP_ID", context);
        String xiaomiAppId = readMetaData("com.thinmoo.toppush.MIPUSH_APP_ID", context);
        String xiaomiAppKey = readMetaData("com.thinmoo.toppush.MIPUSH_APP_KEY", context);
        String meizuAppId = readMetaData("com.thinmoo.toppush.MEIZU_APP_ID", context);
        String meizuAppKey = readMetaData("com.thinmoo.toppush.MEIZU_APP_KEY", context);
        // The Meizu and Xiaomi channels each need both their ID and their key to be non-empty.
        // Missing either skips that vendor.
        if (!"".equals(meizuAppId) && !"".equals(meizuAppKey)) {
            TopPushManager.register(new com.thinmoo.toppush.meizu.MeizuPushChannel(context));
        }
        if ((!"".equals(xiaomiAppId) && !"".equals(xiaomiAppKey))) {
            AppLogger.error("DMPushManager", "xiaomiAppId=" + xiaomiAppId + ",xiaomiAppKey=" + xiaomiAppKey);
            TopPushManager.register(new com.thinmoo.toppush.mipush.MiPushChannel(context));
        }
        // The Huawei channel depends only on its app ID.
        if ((!"".equals(huaweiAppId) && !"".equals(huaweiAppId))) {
            TopPushManager.register(new com.thinmoo.toppush.huawei.HuaweiPushChannel());
        }
        TopPushManager.register(new com.thinmoo.toppush.getui.GetuiPushChannel());
        // The override returns whatever the default ChannelSelector.select picks for the available
        // channels and the device manufacturer.
        TopPushManager.setChannelSelector(new TopPushManager.ChannelSelector() {
            @Override
            public String select(Map<String, PushChannel> channels, String manufacturer) {
                return super.select(channels, manufacturer);
            }
        });
        TopPushManager.setIntentService(PushIntentService.class);
    }

    /**
     * A null or empty alias becomes "dmvphone" before validation. An alias that fails
     * AliasValidator is logged and not sent to TopPush at all.
     */
    static void setPushAlias(Context context, String alias) {
        if (TextUtils.isEmpty(alias)) {
            AppLogger.error("DMVPhoneManager", "set alias empty");
            alias = "dmvphone";
        }
        if (!AliasValidator.isValid(alias)) {
            AppLogger.error("DMVPhoneManager", "error alias invalid format");
        } else {
            TopPushManager.setAlias(context, alias);
        }
    }

    public static void stopPush(Context context){
        TopPushManager.stopPush(context);
    }
}
