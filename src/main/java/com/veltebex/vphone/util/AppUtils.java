/*
 * Helpers for finding the running Application, reading the package name and checking whether a
 * process is running. getApplication reaches the hidden android.app.ActivityThread class by
 * reflection. When that yields null or any reflective step fails, it tries the private
 * mInitialApplication field through getInitialApplication. Both paths log only the exception's
 * class name and return null if nothing works.
 */
package com.veltebex.vphone.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AppUtils {

    /**
     * Gets the current Application through ActivityThread, falling back to mInitialApplication.
     *
     * @return the application, or null
     */
    public static Application getApplication() {
        Application application = null;
        try {
            // currentActivityThread is a static method, hence the null receiver when invoking it.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object
            currentActivityThread = activityThreadClass.getMethod("currentActivityThread").invoke(
                    null, (Object[]) null);
            Method getApplication =
                    activityThreadClass.getMethod("getApplication");
            application = (Application) getApplication.invoke(currentActivityThread, (Object[]) null);
        } catch (ClassNotFoundException e) {
            AppLogger.error("AppUtils", "ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            AppLogger.error("AppUtils", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            AppLogger.error("AppUtils", "IllegalAccessException");
        } catch (IllegalArgumentException e) {
            AppLogger.error("AppUtils", "IllegalArgumentException");
        } catch (InvocationTargetException e) {
            AppLogger.error("AppUtils", "InvocationTargetException");
        }

        // A null from the first path, whether returned or caused by a caught failure, falls back
        // to the private field.
        return application == null ? getInitialApplication() : application;
    }

    /**
     * Asks the package manager for the caller's own package info; any failure, such as the package
     * not being found, is printed and gives an empty string.
     */
    public static synchronized String getPackageName(Context pContext) {
        String packageName;
        try {
            packageName = pContext.getPackageManager().getPackageInfo(
                    pContext.getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
            packageName = "";
        }
        return packageName;
    }

    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos =
                activityManager.getRunningAppProcesses();
        // Matches the process name exactly, so a process whose name adds a suffix to the package
        // name, such as package:remote, does not count.
        for (int i = 0; i < processInfos.size(); i++) {
            if (processInfos.get(i).processName.equals(packageName)) {
                Log.i("NotificationLaunch", String.format(
                        "the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.i("NotificationLaunch", String.format(
                "the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    private static Application getInitialApplication() {
        Application application = null;
        try {

            Class<?> activityThreadClass =
            Class.forName("android.app.ActivityThread");
            // The field is private, so setAccessible(true) below is needed before reading it from
            // the instance returned by currentActivityThread.
            Field field = activityThreadClass.getDeclaredField("mInitialApplication");
            Object currentActivityThread = activityThreadClass.getMethod(
                    "currentActivityThread").invoke(null, (Object[]) null);
            field.setAccessible(true);
            application = (Application) field.get(currentActivityThread);
        } catch (ClassNotFoundException e) {
            AppLogger.error("AppUtils", "ClassNotFoundException");
        } catch (NoSuchFieldException e) {
            AppLogger.error("AppUtils", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            AppLogger.error("AppUtils", "IllegalAccessException");
        } catch (IllegalArgumentException e) {
            AppLogger.error("AppUtils", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            AppLogger.error("AppUtils", "NoSuchMethodException");
        } catch (InvocationTargetException e) {
            AppLogger.error("AppUtils", "InvocationTargetException");
        }
        return application;
    }
}
