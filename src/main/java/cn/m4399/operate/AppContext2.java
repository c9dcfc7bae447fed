/*
 * Holds the one in-flight recharge as process-wide singleton state and drives it through a chain
 * of callbacks. recharge shows a progress dialog, and prepareRecharge fetches the pay config when
 * it is missing. startRecharge records the order and listener, validates, and sends the pay
 * request to OrderCallback. That leads through ensureReady, session.recharge, ResultCallback, the
 * white-list query and ReadyCallback to startChannelPage, which opens the channel page. The
 * recharging flag, order, result and rechargeListener are shared by all these steps;
 * finishRecharge, notifyResult and cancelRecharge end with recharging cleared and the listener
 * dropped.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.order.history.OrderDeliveryManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.PayFollowUpModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppContext2 {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AppContext2 INSTANCE = new AppContext2();
    /**
     * Owns the pay config and the sub-managers that the getters below hand out.
     */
    private final PayOrderManager session;
    final RechargeWhiteList goodsDeliverer;
    public static final int STATUS_PROCESSING = -2;
    public static final int STATUS_PENDING = -1;
    /**
     * Bound to the main looper, so the delayed check in startChannelPage runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from startRecharge until finishRecharge, notifyResult or cancelRecharge clears it;
     * while set, recharge and rechargeByCloud refuse a second call.
     */
    private boolean recharging;
    private PayParams order;
    private PayResult result;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;
    private boolean cloudMode;

    private AppContext2() {
        session = new PayOrderManager();
        goodsDeliverer = new RechargeWhiteList();
    }

    public static AppContext2 getInstance() {
        return INSTANCE;
    }

    public void release() {
        // Delegates to the session's config fetch; no recharge state in this class is touched.
        session.fetchPayConfig();
    }

    public void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        session.setDeliveryListener(listener);
    }

    public void recharge(Activity activity, Order rechargeOrder, OperateCenter.OnRechargeFinishedListener listener) {

        Logger2.debugFormat("", recharging, rechargeOrder);
        // Without a listener no outcome could be delivered, so the call is logged and dropped.
        if (listener == null) {
            Logger2.errorValue("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }
        // A second call during an active recharge is answered at once with code 5, and the running
        // recharge is left untouched.
        if (recharging) {
            listener.onRechargeFinished(
                    false,
                    5,
                    ResHelper.getString(
                            ResHelper.getStringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        // The dialog is handed down the callback chain so later steps can dismiss it.
        ProgressDialog dialog = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        prepareRecharge(activity, dialog, rechargeOrder, listener);
    }

    public void rechargeByCloud(Activity activity, Map<String, String> properties, OperateCenter.OnRechargeFinishedListener listener) {
        Logger2.debugFormat("*******-------####: on going? %s, cloud pay args: %s",
                recharging, properties);
        if (listener == null) {
            Logger2.errorValue("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }
        if (recharging) {
            listener.onRechargeFinished(
                    false,
                    5,
                    ResHelper.getString(
                            ResHelper.getStringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        // Only the null-listener and repeat-call guards are shared with recharge; the rest of this
        // flow is left to CloudPayHandler.
        new CloudPayHandler(listener).handleCloudPay(activity, properties);
    }

    public boolean isReady() {
        // Both the config's bzTestSwitched flag and the white-list check must hold; when they do,
        // findChannelUrl skips coupon selection.
        return getAccountInfo().bzTestSwitched && goodsDeliverer.isWhiteListed();
    }

    void prepareRecharge(
            Activity activity,
            ProgressDialog dialog,
            final Order rechargeOrder,
            final OperateCenter.OnRechargeFinishedListener listener) {
        Logger2.debugFormat("----------: prepareRecharge: %s", rechargeOrder);
        // With a cached config the flow continues synchronously; otherwise it resumes in the fetch
        // callback.
        if (session.hasPayConfig()) {
            startRecharge(activity, dialog, rechargeOrder, listener);
        } else {
            session.fetchPayConfigWith(new ResultCallback4<PayConfig>() {
                        @Override
                        public void onResult(AlResult<PayConfig> result) {
                            if (result.success()) {
                                startRecharge(activity, dialog, rechargeOrder, listener);
                            } else {
                                // A failed config fetch ends the flow here with code 5 and the
                                // fetch's own message, before recharging has been set.
                                dialog.dismiss();
                                listener.onRechargeFinished(false,
                                        5, result.message());
                            }
                        }
                    });
        }
    }

    private void startRecharge(Activity activity, ProgressDialog dialog,
                               Order rechargeOrder, OperateCenter.OnRechargeFinishedListener listener) {

        // Order, listener and the recharging flag are recorded before validation, so later
        // callbacks and finishRecharge can reach them.
        order = PayParams.of(rechargeOrder);
        rechargeListener = listener;
        recharging = true;

        ChannelManager.updateChannels(getAccountInfo());
        RechargeValidator rv = new RechargeValidator();
        if (rv.canRecharge(rechargeOrder, getAccountInfo(), activity)) {
            order.setCurrency(getAccountInfo().currency);
            // The currency comes from the pay config, not from the caller's order; the server
            // reply continues in OrderCallback.
            new PayRequest().requestPay(rechargeOrder, new OrderCallback(this, activity, dialog, listener, rechargeOrder));
        } else {
            dialog.dismiss();
        }
    }

    boolean isResponseOk(JSONObject jo) {
        // True only for a non-null object whose optInt lookup yields 1; a missing or non-numeric
        // value falls back to 0 and fails.
        return jo != null && jo.optInt("", 0) == 1;
    }

    void ensureReady(Activity activity, ProgressDialog dialog) {
        // A broken state ends the flow with code 5 through notifyResult; otherwise
        // session.recharge continues it in ResultCallback.
        if (isBrokenState()) {
            // Broken state, back to app.
            if (PackageChecker.isActivityAlive(activity)) {
                dialog.dismiss();
            }
            notifyResult(new AlResult<Void>(5
                    , false, ResHelper.getStringId("m4399_error_broken_state")));
        } else {
            session.recharge(activity, new ResultCallback(this, activity, dialog));
        }
    }

    void startChannelPage(Activity activity) {
        // A null channel means neither the latest channel nor any sorted channel fits the order;
        // the recharge then finishes with code 5.
        String availableChannel = findAvailableChannel();
        if (availableChannel == null) {

            result =
                    new PayResult(5)
                            .setDetails(
                                    ResHelper.getStringId(
                                            "m4399_ope_pay_error_no_available_channel"));
            finishRecharge();
            return;
        }

        // The coupon id is chosen per channel: findChannelUrl gives a blank id for handy-money
        // channels or when isReady holds.
        order.setChannelId(availableChannel);
        order.setCouponId(findChannelUrl(availableChannel));

        session.rechargeHistoryLoader.clearTips();

        // The processing result stays in place until the page or cancelRecharge replaces it; the
        // delayed check below reads it.
        result =
                new PayResult(STATUS_PROCESSING)
                        .setDetails(
                                ResHelper.getStringId(
                                        "m4399_ope_pay_status_processing_details"))
                        .setTips(ResHelper.getStringId(
                                "m4399_ope_pay_status_processing_tips"));
        AbsActivity.builder(activity, RechargeActivity.class)
                .fragment(ChannelFragment.class)
                .start();

        // Fail the recharge if the channel page is still not shown after the delay.
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // A null result means cancelRecharge already cleared the state.
                        // Activity.RESULT_OK is -1, so a result whose resultCode is -1 also skips
                        // the failure report.
                        if (result == null || result.resultCode == Activity.RESULT_OK) {
                            return;
                        }
                        // notifyResult does nothing once recharging is false, so a recharge that
                        // already finished is not reported twice.
                        notifyResult(
                                new AlResult<Void>(5
                                        , false, ResHelper.getStringId(
                                        "m4399_ope_pay_error_activity_not_start")));
                        // Clears every pending callback and message on this handler, not just this
                        // runnable.
                        mainHandler.removeCallbacksAndMessages(null);
                    }
                },
                2000);
    }

    private String findAvailableChannel() {
        // * If the latest used channel exists in channel candidate.
        List<PayChannel2> channelSortedByUsage = getAccountInfo().sortChannels();

        // The first sorted channel is passed as the fallback for the stored latest channel, so the
        // list must not be empty: get(0) throws on an empty list.
        String latestUsedChannelId =
                ChannelManager.getLatestChannel(channelSortedByUsage.get(0).channelId);

        // The latest channel wins only if it is known and the order accepts it. For example, with
        // sorted channels [a, b] and latest b available, b is returned even when a is also
        // available.
        if (ChannelCodes.isKnownChannel(latestUsedChannelId)
                && order.isChannelAvailable(latestUsedChannelId)) {
            return latestUsedChannelId;
        }
        // * If available channel found in channel candidate.
        for (PayChannel2 channel : channelSortedByUsage) {
            if (order.isChannelAvailable(channel.channelId)) {
                return channel.channelId;
            }
        }

        return null;
    }

    public String findChannelUrl(String channel) {
        if (isReady()) {
            return "";
        }
        if(ChannelCodes.isHandyMoneyChannel(channel)){
            return "";
        }
        // Otherwise the first usable coupon is taken, or a blank id when there are none.
        List<Coupon> couponCandidate = getPayChannels();
        if (couponCandidate.size() > 0) {
            return couponCandidate.get(0).couponId;
        }
        return "";
    }

    public void cancelRecharge() {
        // Cancel is ignored when no recharge is running.
        if (recharging) {
            result =
                    new PayResult(1)
                            .setDetails(
                                    ResHelper.getStringId(
                                            "m4399_ope_pay_status_cancelled_details"));
            // finishRecharge reads result and order, so they are cleared only after it has
            // reported the cancel with code 1.
            finishRecharge();
            recharging = false;
            result = null;
            order = null;
        }
    }

    /**
     * Synchronized on this instance together with notifyResult, so the two cannot both pass the
     * recharging check and report one recharge twice.
     */
    public synchronized void finishRecharge() {
        Logger2.debugFormat("", recharging, order, result, rechargeListener == null);
        if (recharging) {
            // Failed reportable orders have their status written to order history with id, amount
            // and status URL; successes only remember the channel for next time.
            if (!result.isSuccess() && order.isReportable()) {
                getOrderHistory().updateOrderStatus(
                        order.getOrderId(), order.getPayMoney(), result.getStatusUrl());
            }
            if (result.isSuccess()) {
                ChannelManager.saveLatestChannel(order.getChannelId());
            }

            // The listener is nulled after one call, so each recharge reports to it at most once.
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(result.isSuccess(), result.code, result.message);
                rechargeListener = null;
            }

            recharging = false;
        }
    }

    /**
     * Works like finishRecharge, but for results that never became a PayResult: there is no
     * history update and no channel saving.
     */
    synchronized void notifyResult(AlResult<Void> result) {
        Logger2.debugFormat("", recharging, order,result, rechargeListener == null);
        if (recharging) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(result.success(), result.code(), result.message());
                rechargeListener = null;
            }

            recharging = false;
        }
    }

    public boolean checkBrokenState(FragmentActivity activity) {
        if (isBrokenState()) {
            Context context = AppContext.getContext();
            final String error;
            if (context != null) {
                error = context.getString(ResHelper.getStringId("m4399_error_broken_state"));
            } else {
                error = "4399 Operate sdk: state broken";
            }
            ToastUtils.show(error);
            // Only the result is set and the activity closed; the listener is not called here.
            result = new PayResult(5).setMessage(error);
            if (PackageChecker.isActivityAlive(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    public void failWithCode(FragmentActivity activity, int errorCode) {
        ToastUtils.show(errorCode);
        // The listener is notified with code 3 before the activity is finished.
        notifyResult(new AlResult<Void>(3, false, errorCode));

        if (PackageChecker.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    public boolean isBrokenState() {
        SdkFacade sdk = SdkFacade.getInstance();
        // Any one of an unready SDK, no current order, an invalid user or no pay config counts as
        // broken.
        return !sdk.isReady()
                || order == null
                || !sdk.getUser().isValid()
                || !session.hasPayConfig();
    }

    public PayConfig getAccountInfo() {
        return session.getPayConfig();
    }

    public void setUserAccount(String uid, String channelKey) {
        session.checkConfigChange(uid, channelKey);
    }

    public PayParams getOrder() {
        return order;
    }

    public PayResult getResult() {
        // With no stored result, a fresh code 9 result is returned each time; it is not saved.
        if (result == null) {
            return new PayResult(9)
                    .setDetails(ResHelper.getStringId("m4399_ope_pay_status_failed_details_null"));
        }
        return result;
    }

    public OrderHistoryStore getOrderHistory() {
        // Guarded by the session's monitor, unlike the other getters.
        synchronized (session) {
            return session.orderHistory;
        }
    }

    public OrderDeliveryManager getHistoryStore() {
        return session.historyPoller;
    }

    /**
     * getChannelConfig and getChannelCache return the same moneyQuery object.
     */
    public CouponManager2 getChannelConfig() {
        return session.moneyQuery;
    }

    /**
     * Returns the usable coupons; getCloudChannels returns the unusable ones from the same
     * couponData.
     */
    public List<Coupon> getPayChannels() {
        return session.moneyQuery.couponData.usable;
    }

    public List<Coupon> getCloudChannels() {
        return session.moneyQuery.couponData.unusable;
    }

    public CoinRechargeQuery getOrderState() {
        return session.coinQuery;
    }

    public CouponManager2 getChannelCache() {
        return session.moneyQuery;
    }

    public PayFollowUpModel getStatusManager() {
        return session.payStatusChecker;
    }

    public PayTipsManager getAnnouncer() {
        return session.rechargeHistoryLoader;
    }

    public double getDiscount() {
        return session.orderCache.getDiscount();
    }

    public void setResultListener(OpeResultListener listener) {
        session.queryRechargeStatus(listener);
    }

    public boolean isCloudPay() {
        return cloudMode;
    }

    public void setCloudPay(boolean cloudPay) {
        cloudMode = cloudPay;
    }

}
