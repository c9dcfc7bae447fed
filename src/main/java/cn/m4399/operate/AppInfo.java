/*
 * Reads the app's own package metadata from PackageManager: a display label and a
 * "package&version" string. Both public methods go through getPackageInfo, which looks up the
 * current package with flags 0 and yields null when the lookup fails. Callers turn that null into
 * an empty or null result instead of throwing.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName()
                    , 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getPackageId(Context context) {
        PackageInfo pkgInfo = getPackageInfo(context);
        return (pkgInfo == null) ? "" : pkgInfo.packageName;
    }

    public static String getAppLabel(Context context) {
        String appName = null;
        try {
            PackageInfo pkgInfo;
            PackageManager pm = context.getPackageManager();
            // 1. try by application to get app name.
            appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(getPackageId(context), 0));
            if (appName != null) return appName;

            // 2. try by packageInfo to get app name.
            if ((pkgInfo = getPackageInfo(context)) == null) return null;
            appName = context.getResources().getString(pkgInfo.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getPackageVersion(Context context) {
        String pkgVer = "";

        try {
            PackageInfo pkgInfo;
            if ((pkgInfo = getPackageInfo(context)) == null) return "";

            // E.g. package com.example.game with versionName 1.0 gives "com.example.game&1.0".
            pkgVer = getPackageId(context) + "&" + pkgInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgVer;
    }
}
