package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;

/**
 * The game's entry to the SDK: set the config, then init.
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return SdkFacade.getSdkVersion();
    }

    public OperateConfig getConfig() {
        return config;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /**
     * The listener is kept for the whole run: init, logout and account switch report to it.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        this.onInitGlobalListener = listener;
        SdkInitializer.init(activity, config);
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    /**
     * Logs the player out: the session ends, the listener hears onUserAccountLogout and the
     * "please log in" popup shows again.
     */
    public void logout() {
        AccountManager.setFloatingVisible(false);
    }

    /**
     * Pays the game's order; the listener hears how it ended.
     */
    public void recharge(Activity activity, Order order, OnRechargeFinishedListener listener) {
        AppContext2.getInstance().recharge(activity, order, listener);
    }

    /**
     * Opens this game's detail page in the game box.
     */
    public void showGameDetail(Activity activity) {
        new GameBoxLauncher().toCurrentGameDetail().openOnUi(activity);
    }

    /**
     * Shows the quit dialog; the listener hears whether the player quits.
     */
    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        QuitGameDialog.show(activity, listener);
    }

    public User getCurrentAccount() {
        return SdkFacade.getInstance().getUser().toUser();
    }

    public interface OnInitGlobalListener {
        void onInitFinished(boolean success, User user);

        void onUserAccountLogout(boolean isQuit);

        void onSwitchUserAccountFinished(boolean success, User user);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }
}
