/*
 * Stores and reads two persistent flags, "SDK initialized" and "logged in", through
 * PreferenceHelper. checkLoginState combines them into a single status code for callers that need
 * a ready SDK.
 */
package com.veltebex.vphone.inter;

import android.content.Context;

import com.veltebex.vphone.config.DMConstants;
import com.veltebex.vphone.config.DMErrorReturn;
import com.veltebex.vphone.util.AppLogger;
import com.veltebex.vphone.util.PreferenceHelper;

public class GlobalState {
    private static boolean initialized = false;

    public static void setInitialized(boolean init, Context context) {
        PreferenceHelper.putPreference(DMConstants.DM_PREF_INITIALIZATION, init, context);
    }

    /**
     * An absent preference reads as false, so a fresh install counts as uninitialized and logged
     * out.
     */
    public static boolean isInitialized(Context context) {
        return PreferenceHelper.getPreferenceBoolean(DMConstants.DM_PREF_INITIALIZATION, false, context);
    }

    public static void setLoggedIn(boolean loggedIn, Context context) {
        PreferenceHelper.putPreference(
                DMConstants.DM_PREF_ISLOGINSUCCESS, loggedIn, context);
    }

    public static boolean isLoggedIn(Context context) {
        return PreferenceHelper.getPreferenceBoolean(
                DMConstants.DM_PREF_ISLOGINSUCCESS, false, context);
    }

    /**
     * Returns 0 only when both flags are true. Initialization is checked first, so a state that is
     * neither initialized nor logged in yields ERROR_UNINITIALIZED, not ERROR_NOT_LOGGED_ON.
     */
    public static int checkLoginState(Context context) {
        int result = 0;
        if (!isInitialized(context)) {
            result = DMErrorReturn.ERROR_UNINITIALIZED;
            AppLogger.error("DMGlobalValue", "Please init sdk first!");
        } else if (!isLoggedIn(context)) {
            result = DMErrorReturn.ERROR_NOT_LOGGED_ON;
            AppLogger.error("DMGlobalValue", "Please login first!");
        }
        return result;
    }
}
