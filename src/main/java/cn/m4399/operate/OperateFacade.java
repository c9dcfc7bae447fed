/*
 * Singleton entry point that starts OperateCenter once and gates the login, gift, game box and
 * game detail features. Two static flags are shared: initStarted lets only the first init call
 * run, and ready is set in the init callback only when SdkFacade's cached provider config has
 * exclusive enabled. The show and is methods do nothing, or return false, until ready is set. The
 * IfReady variants check SdkChecker and the config directly, and the plain start methods call
 * through unconditionally.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public class OperateFacade {
    /**
     * compareAndSet lets exactly one init call through, even with concurrent callers. Nothing
     * shown ever clears this flag.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * Only ever set to true here. Reads take effect across threads because it is atomic.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);

    @NonNull
    public static OperateFacade getInstance() {
        // Holder idiom: the instance is created on the first call, guarded by the JVM's class
        // initialization.
        return InstanceHolder.instance;
    }

    /**
     * Re-reads the cached config on every call, so the answer follows whatever config is cached at
     * that moment. A missing cache, a missing exclusive block or enabled false all give false.
     */
    private boolean isExclusiveAvailable() {
        ProviderConfig cached = SdkFacade.getInstance().getCachedData();
        return cached != null
                && cached.exclusive != null
                && cached.exclusive.enabled;
    }

    public void init(@NonNull final Activity activity,
                     @NonNull OperateConfig config,
                     @Nullable final ExclusiveAgent.OnInitGlobalListener initListener) {
        // Later calls ignore all their arguments, and their listener is never called.
        if (initStarted.compareAndSet(false, true)) {
            OperateCenter pf = OperateCenter.getInstance();
            // The config is set before pf.init so OperateCenter has it when initialization starts.
            pf.setConfig(config);
            pf.init(activity, new OperateCenter.OnInitGlobalListener() {
                @Override
                public void onInitFinished(boolean success, User user) {
                    // The success flag is not consulted. ready depends only on the config, and the
                    // listener is called whether or not init succeeded.
                    if (OperateFacade.this.isExclusiveAvailable()) {
                        ready.set(true);
                    }
                    if (initListener != null) {
                        initListener.onInitFinished();
                    }
                }

                @Override
                public void onUserAccountLogout(boolean isQuit) {

                }

                @Override
                public void onSwitchUserAccountFinished(boolean success,
                                                        User user) {

                }
            });
            // Reported as soon as init is started, not when it finishes.
            Analytics.report("APP_DID_FINISH_LAUNCHING");
        }
    }

    public void checkPayReady(@NonNull final Activity activity,
                              @NonNull final ResultCallback4<Void> callback) {
        // runOnUiThread runs the task at once when already on the UI thread, so the callback
        // always fires on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OperateFacade.this.isExclusiveAvailable()) {
                    // exclusive checking
                    OperateGuard.checkActivity(activity, callback);
                } else {
                    // With exclusive off, OK is returned without any activity check.
                    callback.onResult(AlResult.OK);
                }
            }
        });
    }

    public void showToolbar(@NonNull final Activity activity, @NonNull final String mediaId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls made before ready is set are dropped, not queued.
                if (ready.get()) {
                    LoginPanel.getInstance().show(activity, mediaId);
                }
            }
        });
    }

    public void startLoginIfReady(@NonNull final String ext1,
                                  @NonNull final String ext2,
                                  @Nullable final OpeResultListener opeListener) {
        // Does not consult ready and runs on the caller's thread.
        if (SdkChecker.isReady() && this.isExclusiveAvailable()) {
            LoginPanel.getInstance()
                    .start(ext1, ext2, opeListener);
        }
    }

    public void startLogin(@NonNull final String ext1,
                           @NonNull final String ext2,
                           @Nullable final OpeResultListener opeListener) {
        // No readiness check at all.
        LoginPanel.getInstance().start(ext1, ext2, opeListener);
    }

    public boolean isLoginPanelShown() {
        // ready short-circuits, so LoginPanel is not queried before readiness.
        return ready.get() && LoginPanel.getInstance().isShown();
    }

    public boolean isLoginPanelTopmost() {
        return ready.get() && LoginPanel.getInstance().isTopmost();
    }

    public void showPayPanel(@NonNull final Activity activity, @NonNull final String mediaId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ready.get()) {
                    GiftManager.getInstance().openGift(activity, mediaId);
                }
            }
        });
    }

    public void startPayIfReady(@NonNull final String ext1,
                                @NonNull final String ext2,
                                @Nullable final OpeResultListener opeListener) {
        if (SdkChecker.isReady() && this.isExclusiveAvailable()) {
            GiftManager.getInstance()
                    .exchangeGiftCode(ext1, ext2, opeListener);
        }
    }

    public void startPay(@NonNull final String ext1,
                         @NonNull final String ext2,
                         @Nullable final OpeResultListener opeListener) {
        GiftManager.getInstance()
                .exchangeGiftCode(ext1, ext2, opeListener);
    }

    public boolean isPayPanelShown() {
        // Reports GiftManager.isGiftEnabled once ready.
        return ready.get()
                && GiftManager.getInstance().isGiftEnabled();
    }

    public boolean isPayPanelTopmost() {
        // Reports GiftManager.hasGifts once ready.
        return ready.get()
                && GiftManager.getInstance().hasGifts();
    }

    public void showBindPanel(@NonNull final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ready.get()) {
                    GameBoxHelper.getInstance().showGameBox(activity);
                }
            }
        });
    }

    public void showGameDetail2(@NonNull final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ready.get()) {
                    // Also gated on ready, although it calls OperateCenter directly.
                    OperateCenter.getInstance().showGameDetail(activity);
                }
            }
        });
    }

    public boolean isBindPanelShown() {
        // Reports GameBoxHelper.isGameBoxEnabled once ready.
        return ready.get()
                && GameBoxHelper.getInstance().isGameBoxEnabled();
    }

    static class InstanceHolder {
        private static final OperateFacade instance = new OperateFacade();
    }
}
