/*
 * Static helpers built on the context from AppContext: package lookups, APK install and app launch
 * intents, process exit, and several values that are computed once and then cached. The cached
 * values live in volatile static fields; most getters fill them with double-checked locking on
 * AppUtils.class, while getSignatureHash and getChannelName fill theirs without the lock. Package
 * queries go through getPackageInfo, which logs a missing package and returns null, and the
 * installed, version and game-center helpers all treat that null as not installed. isCheckAllowed
 * answers through a TimedCheck that re-reads the process importance, and a later setCheckTimeout
 * call replaces its default 5000 ms window.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

public class AppUtils {
    /**
     * Labels returned by getChannelName; ORIGIN is the fallback when neither marker file exists.
     */
    private static final String GAME_BOX = "GameBox";
    private static final String YI_WAN = "YiWan";
    private static final String ORIGIN = "Origin";
    /**
     * Volatile, so a value written under the AppUtils.class lock by the double-checked getters is
     * visible to threads that read it outside the lock.
     */
    private static volatile String deviceId;
    private static volatile String androidId;
    private static volatile String versionName;
    private static volatile String cachedVersionName;
    private static volatile String signatureHash;
    private static volatile String channelName;
    private static volatile Long cachedCode;
    /**
     * Replaced as a whole by setCheckTimeout; isCheckAllowed creates one with a 5000 ms window if
     * it is still null.
     */
    private static volatile TimedCheck timedCheck;

    /**
     * Caches whether this process's importance is one of the accepted values. The cache time is in
     * milliseconds, as passed to ExpiringValue.
     */
    private static class TimedCheck extends ExpiringValue<Boolean> {
        public TimedCheck(long cacheTime) {
            super(cacheTime);
        }

        /**
         * Recomputes the flag by reading this process's importance; a lookup that finds nothing
         * gives 0, which is not an accepted value, so the result is false.
         */
        @Override
        protected Boolean load() {
            int importance = getProcessImportance();
            return isKnownCode(importance);
        }
    }

    @NonNull
    public static String getAndroidId() {
        // An empty value counts as not loaded, so an empty result from AppInfo2 is fetched again
        // on every call instead of being kept.
        if (TextUtils.isEmpty(androidId)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(androidId)) {
                    androidId = AppInfo2.getAppName();
                }
            }
        }
        return ArrayUtils.nullToEmpty(androidId);
    }

    public static String getVersionName() {
        if (TextUtils.isEmpty(versionName)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(versionName)) {
                    versionName = AppInfo2.getVersionName();
                }
            }
        }
        return ArrayUtils.nullToEmpty(versionName);
    }

    public static PackageInfo getPackageInfo(String appPackage) {
        try {
            Context context = AppContext.getContext();
            // Returns null for a missing package; isPackageInstalled, isPackageVersionAtLeast and
            // the game-center helpers rely on that null.
            return context.getPackageManager().getPackageInfo(appPackage, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.errorFormat("Package '%s' not found, %s", appPackage, e.getMessage());
        }
        return null;
    }

    public static PackageInfo getArchivePackageInfo(String path) {
        Context context = AppContext.getContext();
        // Parses the APK file at the path without installing it; PackageManager returns null when
        // the file cannot be parsed.
        return context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    }

    /**
     * @return ApplicationInfo of the current app, null if no context is available
     */
    public static ApplicationInfo getCurrentAppInfo() {
        ApplicationInfo pkgInfo = null;
        Context context = AppContext.getContext();
        if (context != null) {
            pkgInfo = context.getApplicationInfo();
        }
        return pkgInfo;
    }

    public static ApplicationInfo getAppInfo(String appName) {
        ApplicationInfo app = null;
        try {
            Context context = AppContext.getContext();
            app = context.getPackageManager().getApplicationInfo(appName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.errorFormat("Package '%s' not found, %s", appName, e.getMessage());
        }
        return app;
    }

    /**
     * @return cached code, -1 if not available
     */
    public static long getCachedCode() {
        // A null version code from AppInfo2 leaves cachedCode null, so every call retries until a
        // code arrives. Example: code 57 is cached as 57L, while a null code returns -1.
        if (cachedCode == null) {
            synchronized (AppUtils.class) {
                if (cachedCode == null) {
                    Integer code = AppInfo2.getVersionCode();
                    if (code != null) {
                        cachedCode = (long) code;
                    }
                }
            }
        }

        if (cachedCode != null) {
            return cachedCode;
        }
        return -1;
    }

    public static String getDeviceId() {
        // Only null triggers a load, so an empty string, once stored, stays cached (unlike
        // getAndroidId).
        if (deviceId == null) {
            synchronized (AppUtils.class) {
                if (deviceId == null) {
                    deviceId = AppInfo2.getPackageName();
                }
            }
        }
        return ArrayUtils.nullToEmpty(deviceId);
    }

    /**
     * @return version code of the game center app, -1 if not installed
     */
    public static long getGameCenterVersionCode() {
        PackageInfo packageInfo = getPackageInfo("com.m4399.gamecenter");
        if (packageInfo == null) {
            return -1;
        }
        // The int versionCode is widened to long, so -1 cannot clash with a real code.
        return packageInfo.versionCode;
    }

    public static boolean isPackageInstalled(String pkg) {
        PackageInfo packageInfo = getPackageInfo(pkg);
        return packageInfo != null;
    }

    public static boolean isPackageVersionAtLeast(String pkg, int expectVersion) {
        PackageInfo packageInfo = getPackageInfo(pkg);
        // Example: an installed versionCode of 300 with expectVersion 300 gives true; a package
        // that is not installed gives false whatever the expected version.
        return packageInfo != null && packageInfo.versionCode >= expectVersion;
    }

    public static boolean installApkFile(File apkFile) {
        return installApkPath(apkFile.getAbsolutePath());
    }

    public static boolean installApkPath(String filePath) {
        File file = new File(filePath);
        // A missing file returns false before any intent is built.
        if (!file.exists()) {
            return false;
        }

        Context ctx = AppContext.getContext();
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addCategory("android.intent.category.DEFAULT");
        // NEW_TASK is needed because the context from AppContext is not necessarily an Activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri data;
            // Android 7.0 (24) and above need a FileProvider uri.
            if (Build.VERSION.SDK_INT >= 24) {
                String hostName = ctx.getApplicationInfo().packageName;
                // Example: host "a.b" with providerName "p" gives "a.b.p.FileProvider". A
                // FileProvider must be declared with exactly this authority, or getUriForFile
                // throws and the catch below returns false.
                String authority = hostName + "." + AppContext.getSettings().providerName + ".FileProvider";
                Logger2.debugFormat("Target apk path: %s, hostName: %s, authority: %s", filePath, hostName, authority);
                // call your app's content provider.
                data = FileProvider.getUriForFile(ctx, authority, file);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger2.debugFormat("Target apk path: %s, apk exists? %s", filePath, file.exists());
                data = Uri.fromFile(file);
            }
            install.setDataAndType(data, "application/vnd.android.package-archive");
            ctx.startActivity(install);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.errorFormat(
                    "Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(),
                    filePath,
                    ctx.getApplicationInfo().targetSdkVersion,
                    android.os.Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * 启动其他app
     *
     * @param context     Activity.this
     * @param packageName 要启动的app的包名
     * @return 是否启动成功
     */
    public static boolean launchApp(Context context, String packageName) {
        // 判断是否安装过
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                // Clears the package set on the launch intent, leaving its component to pick the
                // target.
                intent.setPackage(null);
                // A non-Activity context cannot start an activity without NEW_TASK.
                // RESET_TASK_IF_NEEDED is added together with it.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Finish the activity and kill the process.
     */
    public static void exitApp(Activity activity) {
        // Finishes the activity only if it is still alive, then kills this process's own pid in
        // either case.
        if (PackageChecker.isActivityAlive(activity)) {
            activity.finish();
        }

        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public static String fetchGameCenterVersionName() {
        // Queries PackageManager on every call and overwrites the cache. A missing package stores
        // "", so the cache is never null after the first fetch.
        PackageInfo info = getPackageInfo("com.m4399.gamecenter");
        String gbVersion;
        if (info != null) {
            gbVersion = info.versionName;
        } else {
            gbVersion = "";
        }

        String version = gbVersion;
        synchronized (AppUtils.class) {
            cachedVersionName = version;
        }

        return version;
    }

    @NonNull
    public static String getCachedVersionName() {
        // Only the first call queries PackageManager; later calls return the stored value until
        // fetchGameCenterVersionName runs again. The nested call takes the same lock, which Java
        // allows because monitors are reentrant.
        if (cachedVersionName == null) {
            synchronized (AppUtils.class) {
                if (cachedVersionName == null) {
                    fetchGameCenterVersionName();
                }
            }
        }
        return cachedVersionName;
    }

    private static boolean isKnownCode(int code) {
        // Accepted importance values; any other value, including 0 from a failed lookup, gives
        // false.
        return code == 100 || code == 230 || code == 200;
    }

    public static void setCheckTimeout(long checkTimeout) {
        // Takes seconds and passes milliseconds, for example 3 becomes 3000 ms. The new TimedCheck
        // replaces the old one along with its cached answer.
        timedCheck = new TimedCheck(checkTimeout * 1000);
    }

    public static boolean isCheckAllowed() {
        // Falls back to a 5000 ms window if setCheckTimeout was never called.
        if (timedCheck == null) {
            timedCheck = new TimedCheck(5000L);
        }
        return timedCheck.getRefreshed();
    }

    private static int getProcessImportance() {
        // Stays 0 when the service is missing, the list is empty, no entry matches, or anything
        // throws, since every Throwable is swallowed.
        int importance = 0;
        try {
            // 通过调用ActivityManager的getRunningAppProcesses()方法获得系统里所有正在运行的进程列表
            ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
                if (appList != null && appList.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo process : appList) {
                        // Matches only the entry whose process name equals the package name, that
                        // is, the app's main process.
                        if (process.processName.equals(AppContext.getContext().getPackageName())) {
                            importance = process.importance;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return importance;
    }

    @NonNull
    public static String getSignatureHash() {
        // Only a non-empty hash is reused. The field is set to "" first, so a failure leaves ""
        // and the next call tries again.
        if (!TextUtils.isEmpty(signatureHash)) {
            return signatureHash;
        }

        signatureHash = "";
        Context context = AppContext.getContext();

        try {
            PackageInfo pkgInfo;
            Signature[] apkSigners;
            String packageName = context.getPackageName();

            // API 28 and above read signingInfo; older versions read the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                apkSigners = pkgInfo.signingInfo.getApkContentsSigners();
            } else {
                pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                apkSigners = pkgInfo.signatures;
            }

            MessageDigest md = MessageDigest.getInstance("SHA256");
            // Hashes only the first signer's certificate bytes with SHA-256 and stores them as
            // hex. An empty signer array throws inside the try, so "" is returned.
            byte[] digest = md.digest(apkSigners[0].toByteArray());
            signatureHash = DesCipher.toHex(digest);
        } catch (Exception e) {
            Logger2.errorValue(e);
        }
        return signatureHash;
    }

    public static String getChannelName() {
        Context ctx = AppContext.getContext();
        // The game center marker is checked first, so it wins if both files exist. Once a label is
        // found it is kept. With no context or no marker, "Origin" is returned without being
        // cached, so the files are checked again next time.
        if (channelName == null && ctx != null) {
            File file = ctx.getFilesDir();
            if (new File(file, "com.m4399.gamecenter").exists()) {
                channelName = GAME_BOX;
            } else if (new File(file, "com.diskplay.app").exists()) {
                channelName = YI_WAN;
            }
        }
        return channelName == null ? ORIGIN : channelName;
    }
}
