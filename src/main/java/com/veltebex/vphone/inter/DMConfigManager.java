/*
 * Keeps SDK settings in a private properties file in the app's files directory, seeded from a
 * bundled raw resource, and builds server addresses and URLs from it. init must run first: it sets
 * the context, the resources and the static configFilePath used by every read and write, copies
 * the default file if absent, and caches the four server values. Each hasProperty, getProperty and
 * putProperty call reopens and reparses the whole file. Getters fall back to DMConstants when a
 * cached value is null or empty.
 */
package com.veltebex.vphone.inter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.veltebex.vphone.R;
import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DMConfigManager {
    /**
     * Static so every property call reaches the same path; init must set it before any read or
     * write, since the File is built from it.
     */
    public static String configFilePath;
    private String videoServerIp;
    private String videoServerPort;
    private String appServerIp;
    private String appServerPort;
    private Context context = null;
    /**
     * Reassigned by every hasProperty call, and getProperty reads the file through it right after
     * calling hasProperty.
     */
    private File configFile = null;
    private Resources resources;
    private String appFilesDir;

    /**
     * Private so the only instance is the one from getInstance.
     */
    private DMConfigManager() {

    }

    public static DMConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when this class first loads on the first getInstance call,
     * and class initialization guarantees a single construction even across threads.
     */
    private static class SingletonHolder {
        private static final DMConfigManager INSTANCE = new DMConfigManager();
    }

    /**
     * Falls back to AppUtils.getApplication and caches it when init has not yet supplied a
     * context.
     */
    public Context getContext() {
        if (context == null) {
            context = AppUtils.getApplication();
        }

        return context;
    }

    /**
     * Copies only when dstFileName does not exist yet, so a file already changed by putProperty
     * survives later init calls. Only the name is passed on because copyRawToFile writes through
     * openFileOutput, which takes a bare name inside the files directory. This lines up with
     * configFilePath because init builds that path under getFilesDir.
     */
    public void copyRawIfMissing(int rawId, String dstFileName) throws IOException {
        File destinationFile = new File(dstFileName);
        if (!destinationFile.exists()) {
            String simpleName = destinationFile.getName();
            copyRawToFile(rawId, simpleName);
        }
    }

    public void init(Context context) {
        this.context = context;
        this.resources = context.getResources();
        appFilesDir = context.getFilesDir().getAbsolutePath();
        // For example, "<filesDir>/.dmconfig_default.properties"; the leading dot gives the file a
        // hidden name.
        configFilePath = appFilesDir + "/.dmconfig_default.properties";

        // A failed copy is only logged. init goes on, the hasProperty checks then find no file,
        // the four fields stay null, and the getters fall back to DMConstants.
        try {
            copyRawIfMissing(R.raw.dmconfig_default, configFilePath);
        } catch (IOException e) {
            AppLogger.error("DMConfigManager", "Occur IOException when read config");
        }

        // Each server value is cached only if its key is present; a missing key leaves its field
        // null.
        if (hasProperty("video_server_ip")) {
            videoServerIp = getProperty("video_server_ip");
            AppLogger.error("DMConfigManager", "video_server_ip =" + videoServerIp);
        }

        if (hasProperty("video_server_port")) {
            videoServerPort = getProperty("video_server_port");
            AppLogger.error("DMConfigManager", "video_server_port =" + videoServerPort);
        }

        if (hasProperty("app_server_ip")) {
            appServerIp = getProperty("app_server_ip");
            AppLogger.error("DMConfigManager", "app_server_ip =" + appServerIp);
        }

        if (hasProperty("app_server_port")) {
            appServerPort = getProperty("app_server_port");
            AppLogger.error("DMConfigManager", "app_server_port =" + appServerPort);
        }
    }

    /**
     * Read-modify-write: loads every existing entry, sets key to value, then rewrites the whole
     * file, so other keys are kept. A missing file is first created along with its parent
     * directories, and an empty file loads as no entries. The server fields cached by init are not
     * refreshed here.
     */
    public void putProperty(String key, String value) {

        FileOutputStream outputStream = null;
        try {
            if (configFile == null || !configFile.exists()) {
                AppLogger.error("DMConfigManager", "dmConfigFile = " + DMConfigManager.configFilePath + ",context = " + context);
                configFile = new File(DMConfigManager.configFilePath);
                File parentDir = configFile.getParentFile();
                parentDir.mkdirs();
                configFile.createNewFile();
            }

            Properties properties = new Properties();
            try (FileInputStream inputStream = new FileInputStream(configFile)) {
                properties.load(inputStream);
            }
            // A null key or value makes this throw NullPointerException, which the IOException
            // handler does not catch.
            properties.put(key, value);
            outputStream = new FileOutputStream(configFile);
            // Properties.store writes this text as a "#" comment line at the top of the file,
            // followed by a timestamp line.
            properties.store(outputStream, "尝试写入数据");
        } catch (IOException e) {
            AppLogger.error("DMConfigManager", "出错了 " + e.toString());
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only if the file exists, parses, and holds the key. Any read or parse error counts as
     * absent. An empty value such as "key=" still counts as present.
     */
    public boolean hasProperty(String key) {
        configFile = new File(DMConfigManager.configFilePath);
        boolean bResult = false;
        if (configFile.exists()) {
            Properties properties = new Properties();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(configFile);
                properties.load(inputStream);
                if (properties.getProperty(key, null) != null) {
                    bResult = true;
                }
            } catch (Exception e) {
                // 读取失败时视为不存在
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            AppLogger.error("DMConfigManager", "文件不存在");
        }

        return bResult;
    }

    /**
     * Calls hasProperty first, which also refreshes configFile, so the file is read twice per
     * call. Returns null when the key is missing or the second read fails.
     */
    public String getProperty(String key) {

        String strValue = null;
        if (hasProperty(key)) {
            Properties properties = new Properties();
            try (FileInputStream inputStream = new FileInputStream(configFile)) {
                properties.load(inputStream);
                strValue = properties.getProperty(key, null);
            } catch (Exception e) {
                // 读取失败时返回null
            }
        }

        return strValue;
    }

    /**
     * Streams the raw resource into a private file of that name in the files directory, replacing
     * any old contents; it needs the resources set by init. The buffer size only caps how many
     * bytes each read can return.
     */
    public void copyRawToFile(int resourceId, String dstFileName) throws IOException {
        FileOutputStream outputStream = getContext().openFileOutput(dstFileName, Context.MODE_PRIVATE);
        InputStream ins = resources.openRawResource(resourceId);

        byte[] buffer = new byte[8048];
        int readLen;
        while ((readLen = ins.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readLen);
        }

        outputStream.flush();
        outputStream.close();
        ins.close();
    }

    /**
     * When unset or empty, takes DMConstants.getDOMAIN() and caches it, so a later change to
     * DMConstants.logo no longer affects this value.
     */
    public String getVideoServerIp() {
        if (videoServerIp == null || "".equals(videoServerIp)) {
            videoServerIp = DMConstants.getDOMAIN();
        }
        return videoServerIp;
    }

    /**
     * Same fallback-and-cache rule, using DMConstants.PORT.
     */
    public String getVideoServerPort() {

        if (videoServerPort == null || "".equals(videoServerPort)) {
            videoServerPort = DMConstants.PORT;
        }

        return videoServerPort;
    }

    private String buildServerBaseUrl() {
        if (appServerIp != null && !"".equals(appServerIp) && appServerPort != null && !"".equals(appServerPort)) {
            return "http://" + appServerIp + ":" + appServerPort;
        }
        return DMConstants.getUrlBase();
    }

    public String getLoginUrl() {
        return buildServerBaseUrl() + DMConstants.URL_LOGIN2VPHONE;
    }

    public String getCallUrl() {
        return buildServerBaseUrl() + DMConstants.URL_CALLVPHONE;
    }

    public String getLoginInfoUrl() {
        return buildServerBaseUrl() + DMConstants.URL_MODIFY_ANDROID_INFO;
    }

    public String getWhitelistUrl() {
        return buildServerBaseUrl() + DMConstants.URL_WHITELIST;
    }

    public String getRemoteControlUrl() {
        return buildServerBaseUrl() + DMConstants.URL_REMOTE_CONTROL;
    }

    public String getEventUrl() {
        return buildServerBaseUrl() + DMConstants.URL_CALL_EVENT;
    }

    /**
     * 读取配置的保活周期，未配置时为1200
     */
    public String getKeepalivePeriod() {
        // The file value is returned as the raw string, with no numeric check.
        String strValue = "1200";
        if (hasProperty(DMConstants.DM_CONFIG_KEEPALIVE_PERIOD)) {
            strValue = getProperty(DMConstants.DM_CONFIG_KEEPALIVE_PERIOD);
        }
        Log.e("setExpire", "expire: " + strValue);
        return strValue;
    }

}
