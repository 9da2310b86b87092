/*
 * Reads and writes per-account values through SharedPreferences. Blacklist writes use apply, which
 * returns at once and saves in the background. putPreference uses commit and returns whether the
 * save succeeded. Reads of a missing string give an empty string.
 */
package com.veltebex.vphone.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.veltebex.vphone.config.DMConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wrapper over SharedPreferences. Each account gets its own blacklist file named "dm_blacklist"
 * plus the account, and other values are per-account keys in the default preferences.
 */
public class PreferenceHelper {

    /**
     * Stores the key with an empty value, so getBlacklistKeys leaves it out while getBlacklist
     * adds an empty string for it.
     */
    public static void addBlacklistEntry(Context context, String account, String key) {
        SharedPreferences preferences = context
                .getSharedPreferences(DMConstants.DM_PREF_BLACKLIST + account, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, "");
        editor.apply();
    }

    public static void putBlacklistValue(Context context, String account, String key, String value) {
        SharedPreferences preferences = context
                .getSharedPreferences(DMConstants.DM_PREF_BLACKLIST + account, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean putDisplayName(String account, String val, Context context) {
        return putPreference(DMConstants.DM_PREF_DISPLAYNAME + account, val, context);
    }

    public static boolean putDeviceSn(String account, String val, Context context) {
        return putPreference(DMConstants.DM_PREF_DEVSN + account, val, context);
    }

    public static boolean putPreference(String key, Object value, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // Only these five types are written; any other value, including null, leaves the editor
        // empty, yet commit still runs and returns its result.
        if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        // commit writes synchronously on the calling thread.
        return edit.commit();
    }

    public static String getPreferenceString(String key, Context context) {
        // A missing key returns an empty string, so callers cannot tell an unset key from a stored
        // empty value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static String getDisplayName(String account, Context context) {
        return getPreferenceString(DMConstants.DM_PREF_DISPLAYNAME + account, context);
    }

    public static String getDeviceSn(String account, Context context) {
        return getPreferenceString(DMConstants.DM_PREF_DEVSN + account, context);
    }

    /**
     * The caller supplies the value returned when the key is missing.
     */
    public static boolean getPreferenceBoolean(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, defaultValue);
    }

    /**
     * Returns every stored value in the map's unspecified order: with entries a mapped to empty
     * and b mapped to x, it returns an empty string and x.
     */
    public static List<String> getBlacklist(Context context, String account) {
        SharedPreferences preferences = context
                .getSharedPreferences(DMConstants.DM_PREF_BLACKLIST + account, Context.MODE_PRIVATE);
        Map<String, ?> blacklistMap = preferences.getAll();
        List blacklist = new ArrayList<>();
        if (blacklistMap.size() > 0) {
            blacklist.addAll(blacklistMap.values());
        }
        return blacklist;
    }

    public static List<String> getBlacklistKeys(Context context, String account) {
        SharedPreferences preferences = context.
                getSharedPreferences(DMConstants.DM_PREF_BLACKLIST + account, Context.MODE_PRIVATE);
        Map<String, ?> blacklistMap = preferences.getAll();
        List<String> blacklist = new ArrayList<>();
        Iterator<? extends Map.Entry<String, ?>> iterator = blacklistMap.entrySet().iterator();
        // Keeps only keys whose value is non-empty: with the same a and b entries it returns just
        // b.
        while (iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            if (!TextUtils.isEmpty((CharSequence) entry.getValue())) {
                blacklist.add(entry.getKey());
            }
        }
        return blacklist;
    }
}
