/*
 * Holds the pay-related loaders and ties the per-user order history and delivery polling to the
 * signed-in user. Nothing user-specific is set up until a pay config loads. A successful load
 * stores the game key string, subscribes to SdkFacade user changes and binds the current user.
 * Later user updates and config checks bind, switch or clear the user state, and each of these
 * clears the balance cache. recharge and queryRechargeStatus start several loads at once and
 * report to the caller through a counting listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderDeliveryManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.PayFollowUpModel;
import cn.m4399.operate.recharge.status.PayFollowUpStatus;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

class PayOrderManager implements Observer {

    final PayConfigLoader cloudPayModel = new PayConfigLoader();
    final BalanceLoader orderCache = new BalanceLoader();
    final CouponManager2 moneyQuery = new CouponManager2();
    final CoinRechargeQuery coinQuery;
    final PayTipsManager rechargeHistoryLoader = new PayTipsManager();
    final PayFollowUpModel payStatusChecker;
    /**
     * Replaced on each bind or switch; null when no user is bound.
     */
    OrderHistoryStore orderHistory;
    /**
     * Created only when a delivery listener is set; stopped and dropped on logout.
     */
    OrderDeliveryManager historyPoller;
    private SingleGame.OnDeliveringGoodsListener deliveryListener;
    /**
     * The string read from SdkFacade.getDeviceInfo in initUser; checkConfigChange compares its
     * GAME_KEY field.
     */
    private String lastGameKey;
    private String currentUid;

    public PayOrderManager() {
        coinQuery = new CoinRechargeQuery();
        payStatusChecker = new PayFollowUpModel();
    }

    /**
     * Runs only after a successful config load, because switchUser reads
     * cloudPayModel.config.orderLifetime.
     */
    private void initUser() {
        lastGameKey = SdkFacade.getInstance().getDeviceInfo();
        SdkFacade.getInstance().addObserver(this);
        final UserModel user = SdkFacade.getInstance().getUser();
        if (user.isValid()) {
            switchUser(user.uid);
        }
    }

    /**
     * Logout: stops polling and drops the history so nothing stays tied to the previous uid.
     */
    private void clearUser() {
        currentUid = null;
        orderHistory = null;
        if (historyPoller != null) {
            historyPoller.stop();
            historyPoller = null;
        }
        orderCache.clear();
    }

    /**
     * When a delivery listener is set, the old poller is stopped before a new one starts, so only
     * one poller runs.
     */
    private void switchUser(String uid) {
        currentUid = uid;
        orderHistory = new OrderHistoryStore(uid, cloudPayModel.config.orderLifetime);

        if (deliveryListener != null) {
            if (historyPoller != null) {
                historyPoller.stop();
            }
            historyPoller = new OrderDeliveryManager(deliveryListener);
            historyPoller.startPolling();
        }
        orderCache.clear();
    }

    void fetchPayConfig() {
        // Binds the user only on success. A failed load leaves the manager with no user and no
        // SdkFacade observer.
        cloudPayModel.load(new ResultCallback4<PayConfig>() {
            @Override
            public void onResult(AlResult<PayConfig> result) {
                if (result.success()) {
                    initUser();
                }
            }
        });
    }

    void fetchPayConfigWith(final ResultCallback4<PayConfig> callback) {
        cloudPayModel.load(new ResultCallback4<PayConfig>() {
            @Override
            public void onResult(AlResult<PayConfig> result) {
                if (result.success()) {
                    initUser();
                }
                // Called after initUser, so on success the callback sees the user already bound.
                callback.onResult(result);
            }
        });
    }

    void recharge(Activity activity, final OpeResultListener listener) {
        // Expects three part results, one for each request below. Whatever its onResult receives
        // goes straight to the caller's listener.
        final CountingResultListener counter =
                new CountingResultListener(3) {
                    @Override
                    public void onResult(int state, String stateMessage) {
                        listener.onResult(state, stateMessage);
                    }
                };

        // Cleared first so the balance is loaded fresh for this recharge.
        orderCache.clear();
        orderCache.loadBalance(activity, new ResultCallback4<Double>() {
            @Override
            public void onResult(AlResult<Double> result) {
                counter.onPartResult(result);
            }
        });
        // Both queries use the amount of the current order from AppContext2.
        coinQuery.query(AppContext2.getInstance().getOrder().order.money(),
                new ResultCallback4<ProfileParser>() {
                    @Override
                    public void onResult(AlResult<ProfileParser> result) {
                        counter.onPartResult(result);
                    }
                });
        moneyQuery.fetchCoupons(AppContext2.getInstance().getOrder().order.money(),
                new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        counter.onPartResult(result);
                    }
                });

    }

    void queryRechargeStatus(final OpeResultListener listener) {
        // Same pattern as recharge, with two parts: the follow-up status and the tips.
        final CountingResultListener counter = new CountingResultListener(2) {
            @Override
            public void onResult(int state, String stateMessage) {
                listener.onResult(state, stateMessage);
            }
        };

        payStatusChecker.clearStatus();
        payStatusChecker.loadStatus(new ResultCallback4<PayFollowUpStatus>() {
            @Override
            public void onResult(AlResult<PayFollowUpStatus> result) {
                counter.onPartResult(result);
            }
        });
        rechargeHistoryLoader.loadTips(new ResultCallback4<PayTipsManager.TipsModel>() {
            @Override
            public void onResult(AlResult<PayTipsManager.TipsModel> result) {
                counter.onPartResult(result);
            }
        });
    }

    void setDeliveryListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        deliveryListener = listener;
        final UserModel user = SdkFacade.getInstance().getUser();
        // Binds now only if no poller exists yet, a user is signed in and a config has loaded.
        // Otherwise a later bind or switch picks up the listener.
        if (historyPoller == null && user.isValid() && cloudPayModel.config != null) {
            bindUser(user.uid);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The first user with a uid is bound. After that, an empty uid logs out, a different uid
        // switches while a config is loaded, and the same uid changes nothing.
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;
            // With no config loaded, a first or different uid is ignored, but an empty uid still
            // clears.
            if (currentUid == null && !TextUtils.isEmpty(user.uid) && cloudPayModel.config != null) {
                bindUser(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                clearUser();
            } else if (!TextUtils.equals(user.uid, currentUid) && cloudPayModel.config != null) {
                switchUser(user.uid);
            }
        }
    }

    /**
     * Unlike switchUser, it stops no earlier poller. setDeliveryListener calls it only when
     * historyPoller is null, and update only when currentUid is null. It reads
     * config.orderLifetime, so both callers first check that a config has loaded.
     */
    void bindUser(String uid) {
        currentUid = uid;
        orderHistory = new OrderHistoryStore(uid, cloudPayModel.config.orderLifetime);

        if (deliveryListener != null) {
            historyPoller = new OrderDeliveryManager(deliveryListener);
            historyPoller.startPolling();
        }
        orderCache.clear();
    }

    boolean hasPayConfig() {
        // False while no config is loaded or when the config lists no channels.
        return cloudPayModel.config != null && !cloudPayModel.config.isChannelListEmpty();
    }

    PayConfig getPayConfig() {
        return cloudPayModel.config;
    }

    void checkConfigChange(String recentGameKey, String recentUid) {
        // Starts true, so a missing stored key or JSON that fails to parse both count as a change.
        boolean gameKeyChanged = true;
        try {
            if (lastGameKey != null) {
                JSONObject currentConfig = new JSONObject(lastGameKey);
                JSONObject recentConfig = new JSONObject(recentGameKey);
                // Compares only GAME_KEY. optString gives an empty string for a missing key, so
                // two configs that both lack it count as unchanged.
                gameKeyChanged =
                        !TextUtils.equals(
                                currentConfig.optString("GAME_KEY"),
                                recentConfig.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (gameKeyChanged) {
            Logger2.infoValue("CloudPay: clear previous pay config");
            // Dropping the config makes update, setDeliveryListener and this method skip binding
            // until a config loads again.
            cloudPayModel.config = null;
            return;
        }

        // Example: same GAME_KEY, config loaded, currentUid "a" and recentUid "b" switches to "b".
        // When the game key changed, the user state is left as it was.
        if (cloudPayModel.config != null && !TextUtils.equals(recentUid, currentUid)) {
            Logger2.infoValue("CloudPay: create new user pay history");
            switchUser(recentUid);
        }
    }
}
