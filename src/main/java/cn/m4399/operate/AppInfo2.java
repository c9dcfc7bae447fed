/*
 * Static helpers that read the host app's label, version name, version code and package name from
 * the package manager, using the context held by AppContext. The three version and package getters
 * share one getPackageInfo lookup. Each getter catches its failure, logs it, and returns null
 * instead of throwing.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 应用信息
 */
class AppInfo2 {

    /**
     * 获取应用名称
     *
     * @return 应用名称，无法获取到则为 null
     */
    @Nullable
    public static String getAppName() {
        try {
            // Any Throwable is caught here, including one from the label's toString, so callers
            // only ever see a label or null.
            Context context = AppContext.getContext();
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        // Declared to throw NameNotFoundException so each public getter can choose its own
        // fallback.
        Context context = AppContext.getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
    }

    @Nullable
    public static String getVersionName() {
        try {
            return AppInfo2.getPackageInfo().versionName;
        } catch (Exception e) {
            Logger2.errorValue(e);
            return null;
        }
    }

    @Nullable
    public static Integer getVersionCode() {
        try {
            // The int versionCode is boxed to Integer so that the failure path below can return
            // null.
            return AppInfo2.getPackageInfo().versionCode;
        } catch (Exception e) {
            Logger2.errorValue(e);
            return null;
        }
    }

    @Nullable
    public static String getPackageName() {
        try {
            return AppInfo2.getPackageInfo().packageName;
        } catch (Exception e) {
            Logger2.errorValue(e);
            return null;
        }
    }

}
