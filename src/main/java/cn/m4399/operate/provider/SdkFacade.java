package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.DelayedCouponManager;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SerializableStore;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.anti.heartbeat.AntiGuard;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.comment.CommentManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * Owns the SDK's parts (device store, init flow, user, time machine) and hands each call on to the
 * part that does the work. Made on the first getInstance, which must come after AppContext.install.
 */
public class SdkFacade extends Observable {
    public static final String sdkPackage = "m4399_operate";
    public static final String TAG = sdkPackage;
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Seconds between two ticks of the time machine.
     */
    private static final long TICK_SECS = 5;
    private static SdkFacade instance;

    final DeviceProvider store = new DeviceProvider();
    private final InitFlow initFlow = new InitFlow();
    private final TimeMachine timeMachine = new TimeMachine(TICK_SECS);
    private ProviderConfig cachedData = new ProviderConfig();
    private UserModel user;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private boolean ready;
    private OpeResultListener resultListener;
    /**
     * The float ball follows the user through this facade's notifications.
     */
    private final FabController fabController = new FabController(this);
    private final DelayedCouponManager session = new DelayedCouponManager();
    /**
     * The anti-addiction watch: set up once the config is in, started by the heartbeat's first
     * answer after login (code 100) and stopped at logout.
     */
    private final AntiGuard antiGuard = new AntiGuard();
    public final Flags flags = new Flags();
    /**
     * The comment prompt; voidCallback hears the comment page's result.
     */
    public final CommentManager commentHolder = new CommentManager();
    public ResultCallback4<Void> voidCallback;
    private ResultCallback4<Void> pendingCallback;

    public static synchronized SdkFacade getInstance() {
        if (instance == null) {
            instance = new SdkFacade();
        }
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Reads the device, then fetches the run-time config. ready and the cached config change only
     * on success.
     */
    public void init(Activity activity, final ResultCallback4<Void> callback) {
        rememberActivity(activity);
        store.initialize();
        initFlow.start(activity, new ResultCallback4<ProviderConfig>() {
            @Override
            public void onResult(AlResult<ProviderConfig> result) {
                if (result.success()) {
                    cachedData = result.data();
                    ready = true;
                    antiGuard.init();
                }
                callback.onResult(new AlResult<Void>(result));
            }
        });
    }

    /**
     * Logs in again with the saved user; an invalid one comes back at once as not logged in.
     */
    public void login(Activity activity, ResultCallback4<UserModel> callback) {
        AccountManager.bindUser(activity, getUser(), AccountManager.TYPE_NORMAL, callback);
    }

    public boolean isReady() {
        return ready;
    }

    public void rememberActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public synchronized UserModel getUser() {
        if (user == null) {
            user = SerializableStore.load(UserModel.class);
        }
        return user;
    }

    public synchronized void setUser(UserModel user) {
        this.user = user;
        user.persist();
        setChanged();
        notifyObservers(user);
    }

    public void clearUser() {
        getUser().clear();
        setChanged();
        notifyObservers(getUser());
    }

    /**
     * Logs in with a refresh token, as the one-key exchange and the game box hand one back.
     */
    public void loadOauthInfo(String refreshToken, String uid, String cloudExt, ResultCallback4<OauthModel> callback) {
        HttpRequestBuilder.post()
                .setUrl("https://api.sdk.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(getParams(uid).chain("refresh_token", refreshToken).chain("cloud_ext", cloudExt))
                .executeAsync(OauthModel.class, callback);
    }

    /**
     * Ends the pre-agreement mode: once the player agreed, the device store reads the device in full.
     */
    public void stop() {
        store.initialize();
    }

    /**
     * Told the bind-phone page's result; none unless a part sets one.
     */
    public OpeResultListener getResultListener() {
        return resultListener;
    }

    public boolean isLoggedIn() {
        return getUser().isValid();
    }

    public ProviderConfig getCachedData() {
        return cachedData;
    }

    /**
     * A new map on each call, holding the device params; callers add their own.
     */
    public ChainedMap getCommonParams() {
        return store.getDeviceParamsMap();
    }

    public ChainedMap getParams(String uid) {
        return store.getUidParams(uid);
    }

    public String getDeviceInfo() {
        return store.getUidJson();
    }

    /**
     * Cloud pay: requests carry the cloud device's params from now on.
     */
    public void setSessionId(String sessionId) {
        store.setCloudId(sessionId);
    }

    /**
     * Cloud pay: loads the user of the state from the server and makes it the current user.
     */
    public void loadUser(String state, String uid, final ResultCallback4<UserModel> callback) {
        HttpRequestBuilder.post()
                .setUrl("https://sdk-api.example/openapiv2/oauth.html")
                .addBodyParams(getParams(uid).chain("state", state))
                .executeAsync(UserModel.class, new ResultCallback4<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        // A reply without a user (not logged in) still parses: only code 200 is one.
                        if (result.success() && result.code() == 200) {
                            setUser(result.data());
                            callback.onResult(result);
                        } else {
                            callback.onResult(new AlResult<UserModel>(result.code(), false, result.message()));
                        }
                    }
                });
    }

    /**
     * Reloads the current user from the server.
     */
    public void refreshUser(ResultCallback4<UserModel> callback) {
        UserModel user = getUser();
        loadUser(user.state, user.uid, callback);
    }

    public String getDeviceId() {
        return store.getDeviceId();
    }

    public String getUdid() {
        return store.getUdid();
    }

    public void setUdid(String udid) {
        store.setUdid(udid);
    }

    public FabController getFabController() {
        return fabController;
    }

    public DelayedCouponManager getSession() {
        return session;
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    public AntiGuard getAntiFraud() {
        return antiGuard;
    }

    /**
     * True while the game is in the foreground, the only time play time is counted.
     */
    public boolean isExpired() {
        return timeMachine.isActive();
    }

    public String getGameId() {
        return cachedData.gameKey;
    }

    /**
     * What closes the real-name dialogs from outside (a finished web page); null when none shows.
     */
    public void setPendingCallback(ResultCallback4<Void> callback) {
        pendingCallback = callback;
    }

    public ResultCallback4<Void> getPendingCallback() {
        return pendingCallback;
    }

    public static class Flags {
        /**
         * The real-name confirm prompt for a minor is shown once per process.
         */
        private boolean confirmEnabled = true;

        public boolean isConfirmEnabled() {
            return confirmEnabled;
        }

        public void setConfirmEnabled(boolean enabled) {
            confirmEnabled = enabled;
        }
    }
}
