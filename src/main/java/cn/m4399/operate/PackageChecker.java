/*
 * Static checks for installed packages, resolvable intents, live activities, network availability
 * and granted permissions. The installed-package checks defer to AppUtils.getAppInfo, either for
 * one of three fixed package names or for any given name. The intent, network and permission
 * checks use the context from AppContext.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class PackageChecker {
    public static final String GAME_CENTER_PACKAGE = "com.m4399.gamecenter";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * 是否安装游戏中心。
     *
     * @return true：已安装
     */
    public static boolean isGameCenterInstalled() {
        return isPackageInstalled(GAME_CENTER_PACKAGE);
    }

    /**
     * 是否安装QQ。
     *
     * @return true：已安装
     */
    public static boolean isQqInstalled() {
        return isPackageInstalled(QQ_PACKAGE);
    }

    /**
     * 是否安装微信。
     *
     * @return true：已安装
     */
    public static boolean isWechatInstalled() {
        return isPackageInstalled(WECHAT_PACKAGE);
    }

    /**
     * 判断应用是否已安装。
     *
     * @param packageName 应用包名
     * @return true：已安装
     */
    public static boolean isPackageInstalled(String packageName) {
        // A package counts as installed when getAppInfo returns a non-null result for its name.
        return AppUtils.getAppInfo(packageName) != null;
    }

    /**
     * 判断是否可以解析隐式意图。
     *
     * @param intent 隐式意图
     * @return true：可以被解析
     */
    public static boolean canResolveIntent(Intent intent) {
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    /**
     * 判断是否可以解析隐式意图。
     *
     * @param intent 隐式意图
     * @return true：可以被解析
     */
    public static boolean canResolveAction(String intent) {
        // An empty or null action returns false without building an intent.
        return !TextUtils.isEmpty(intent) && canResolveIntent(new Intent(intent));
    }

    /**
     * 判断在指定包中是否可以解析隐式意图。
     *
     * @param intent          隐式意图
     * @param targetPackageId 包名
     * @return true：可以被解析
     */
    public static boolean canResolveActionInPackage(String intent, String targetPackageId) {
        if (!TextUtils.isEmpty(intent)) {
            Intent i = new Intent(intent);
            // Setting the package makes the result true only when an activity in that package
            // handles the action.
            i.setPackage(targetPackageId);
            return canResolveIntent(i);
        }
        return false;
    }

    /**
     * 判断 Activity 是否存活。
     *
     * @param activity Activity 对象
     * @return true：存活
     */
    public static boolean isActivityAlive(Activity activity) {
        // A null activity counts as not alive.
        return activity != null && !activity.isFinishing();
    }

    /**
     * 判断 Context 是否存活。
     *
     * @param context Context 对象
     * @return true：存活
     */
    public static boolean isContextAlive(Context context) {
        // A context that is not an Activity, such as the application context, always counts as not
        // alive.
        return context instanceof Activity && isActivityAlive((Activity) context);
    }

    /**
     * 网络是否可用。
     *
     * @return true：网络可用
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // No active network, or one reported as unavailable, gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isAvailable();
    }

    /**
     * 是否具有某些权限。
     *
     * @param permissions 权限列表
     * @return true 如果已经拥有所有权限
     */
    public static boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install, so every check passes.
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        // Returns false at the first denied permission; an empty list returns true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(AppContext.getContext(), permission)
                    == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
