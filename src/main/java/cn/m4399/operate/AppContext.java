/*
 * Holds the SDK's process-wide state in static fields: the application context, the Settings2 the
 * host builds, an optional user info provider and a thread pool made on first use. Settings2 is a
 * chained builder whose constructor already stores the context. init copies the settings and sets
 * up logging. install does the same and then configures NetworkClient with the domain lists, check
 * urls and the root dir. Methods that read settings, such as getRootDir, getUserAgentSuffix or
 * isReportDisabled, need init or install to have run first.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.NetworkAgent;
import cn.m4399.operate.support.network.NetworkClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's process-wide context and settings.
 */
public class AppContext {
    /**
     * Created eagerly. Its instance methods still read the static context and settings.
     */
    private static final AppContext instance = new AppContext();
    /**
     * Set by the Settings2 constructor, then set again by init from the same settings.
     */
    private static Context context;
    private static Settings2 settings;
    private static UserInfoProvider userInfoProvider;
    private static ExecutorService executor;

    /** The app runs full screen: the settings' immersive status bar. */
    public boolean fullScreen;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Before any settings: sets up the log tag and level.
     */
    public static void init(String tag, String buildType) {
        // This overload only configures Logger2. Context and settings stay as they were.
        Logger2.init(tag, buildType);
    }

    /**
     * Takes the context and settings, without the network.
     */
    public static void init(Settings2 settings) {
        context = settings.context;
        AppContext.settings = settings;
        // Copied once here, so a later change to the settings does not update fullScreen.
        instance.fullScreen = settings.statusBarImmersive;
        Logger2.init(settings.providerName, settings.buildType);
    }

    /**
     * Takes the context and settings, then sets up the network.
     */
    public static void install(Settings2 settings) {
        // init has to run first: getRootDir, called in the next step, reads settings.providerName.
        init(settings);
        NetworkClient.initWithConfig(context, settings.domains, settings.checkUrls, instance.getRootDir(),
                settings.domainListener);
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static Context getContext() {
        return context;
    }

    public static Settings2 getSettings() {
        return settings;
    }

    /** Crash reports are not sent from debug builds. */
    public static boolean isReportDisabled() {
        // debug becomes true only through setBuildType.
        return settings.debug;
    }

    public static View inflate(int layoutId) {
        // With a null root, the layout's own root LayoutParams are not applied. The caller sets
        // them when adding the view.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Synchronized, so two first callers can't each create a pool. The cached pool adds threads as
     * tasks need them.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /** The SDK's own folder in the app's files dir. */
    public String getRootDir() {
        // For example, with providerName "sdk" this is the files dir followed by "/sdk".
        return getFilesDir() + File.separator + settings.providerName;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }

    /** The SDK's own folder on external storage. */
    public String getStoragePath() {
        return Environment.getExternalStorageDirectory() + File.separator + settings.providerName;
    }

    /** The settings' user agents, for appending to a WebView's own. */
    public String getUserAgentSuffix() {
        // Values are joined by single spaces in the order they were added. Agents "a/1" and "b/2"
        // give "a/1 b/2", and no agents give "".
        List<String> values = new ArrayList<>();
        for (NetworkAgent agent : settings.userAgents) {
            values.add(agent.value);
        }
        return TextUtils.join(" ", values);
    }

    public interface UserInfoProvider {
        String name();

        String getUid();

        String getState();
    }

    public static class Settings2 {
        final Context context;
        String gameKey;
        /** The SDK package name: folder name, log tag and FileProvider authority part. */
        public String providerName;
        String appName;
        String sdkVersion;
        String buildType;
        public boolean debug;
        String module;
        public final List<NetworkAgent> userAgents = new ArrayList<>();
        public int themeId;
        public int enterAnim;
        public int exitAnim;
        int popEnterAnim;
        int popExitAnim;
        public int windowAnimations;
        boolean compatNotch;
        boolean statusBarImmersive;
        String[][] domains;
        String[] checkUrls;
        DomainRecovery.DomainChangeListener domainListener;

        /**
         * The context is usable at once, so resources resolve while the settings are built.
         */
        public Settings2(Context context) {
            this.context = context;
            AppContext.context = context;
        }

        public Settings2 setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Settings2 setPackageName(String packageName) {
            this.providerName = packageName;
            return this;
        }

        public Settings2 setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Settings2 setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Settings2 setBuildType(String buildType) {
            this.buildType = buildType;
            // True only for "debug" in any letter case. null and every other value give false.
            this.debug = "debug".equalsIgnoreCase(buildType);
            return this;
        }

        public Settings2 setModule(String module) {
            this.module = module;
            return this;
        }

        /**
         * setAgentInfo and setUserAgent both append to the same list, so calling both adds two
         * entries, in call order.
         */
        public Settings2 setAgentInfo(NetworkAgent agent) {
            userAgents.add(agent);
            return this;
        }

        public Settings2 setUserAgent(NetworkAgent agent) {
            userAgents.add(agent);
            return this;
        }

        public Settings2 setThemeId(int themeId) {
            this.themeId = themeId;
            return this;
        }

        public Settings2 setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Settings2 setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Settings2 setPopEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Settings2 setPopExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public Settings2 setAnimStyle(int animStyle) {
            this.windowAnimations = animStyle;
            return this;
        }

        public Settings2 setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Settings2 setStatusBarImmersive(boolean immersive) {
            this.statusBarImmersive = immersive;
            return this;
        }

        public Settings2 setDomainRecovery(String[][] domains, String[] checkUrls,
                DomainRecovery.DomainChangeListener listener) {
            // These are passed to NetworkClient only by install. init alone does not use them.
            this.domains = domains;
            this.checkUrls = checkUrls;
            this.domainListener = listener;
            return this;
        }
    }
}
