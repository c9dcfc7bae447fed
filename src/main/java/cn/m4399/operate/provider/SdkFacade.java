package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SerializableStore;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.lang.ref.WeakReference;

/**
 * Owns the SDK's parts (device store, init flow, user, time machine) and hands each call on to the
 * part that does the work. Made on the first getInstance, which must come after AppContext.install.
 */
public class SdkFacade {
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
    }

    public void clearUser() {
        getUser().clear();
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

    public String getDeviceId() {
        return store.getDeviceId();
    }

    public String getUdid() {
        return store.getUdid();
    }

    public void setUdid(String udid) {
        store.setUdid(udid);
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }
}
