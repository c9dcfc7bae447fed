/*
 * Shows a coupon selection page in a web view dialog and lets that page call native code through a
 * bridge registered as opeNativeApi. The page reads user, device and order data through user() and
 * sdk(). It reports its choice through couponSelector, which replaces the cached coupon list,
 * passes the chosen id to the caller's select listener on the UI thread and then closes the
 * dialog. couponObtain opens a separate coupon list dialog; when that list closes, the selector
 * page is told to refresh and the refresh listener gets OK. The navigation bar's refresh tool asks
 * the page to refresh itself, or reloads the page when the web view is hidden.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.support.network.RequestHeaders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 券选择
 */
public class CouponSelectorDialog extends CouponBaseDialog {
    /**
     * Gets the coupon id chosen in the page; the dialog is dismissed right after this callback.
     */
    private final ResultCallback4<String> selectListener;
    /**
     * Passed on to the bridge and called with OK each time a coupon list dialog opened from this
     * page is dismissed.
     */
    private final ResultCallback4<Void> refreshListener;
    // 用户选择的券ID
    private final String couponId;
    // 优惠券有改变
    private final boolean couponChanged;

    /**
     * @param activelySelectiveCouponId 用户选择的券ID
     * @param selectListener            选择券回调
     * @param refreshListener           券列表刷新回调
     */
    public CouponSelectorDialog(@NonNull Activity activity, String activelySelectiveCouponId,
                                boolean couponChanged,
                                ResultCallback4<String> selectListener,
                                ResultCallback4<Void> refreshListener) {
        // Loads the couponSelectUrl from account info in a cancelable dialog of width -1, with the
        // vice-dialog theme and the user-center animation.
        super(activity, AppContext2.getInstance().getAccountInfo().couponSelectUrl, 0,
                new AbsDialog.DialogParams()
                        .layout(ResHelper.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(ResHelper.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .animation(ResHelper.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));
        this.couponId = activelySelectiveCouponId;
        this.couponChanged = couponChanged;
        this.selectListener = selectListener;
        this.refreshListener = refreshListener;

        setLandscape(true);
    }

    private void initNavigation() {
        new NavigationBar(getWindow().getDecorView())
                .setTitle(ResHelper.getStringId("m4399_ope_coupon_title"))
                // 刷新按钮
                .addTool(ResHelper.getLayoutId("m4399_ope_coupon_nav_tools_single_iv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If webView is null the tap does nothing but report stats. A
                                // visible page refreshes its own data through opeApi.onRefresh; a
                                // hidden one is loaded again from scratch.
                                if (webView != null) {
                                    if (webView.getVisibility() == View.VISIBLE) {
                                        webView.callJsMethod("opeApi.onRefresh");
                                    } else {
                                        reloadPage();
                                    }
                                }
                                // Stats event 54 is reported on every tap, whichever branch ran.
                                StatsReporter.report(54);
                            }
                        })
                // 返回按钮
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        View navView;
        // 防止点击穿透
        if ((navView = findViewById(ResHelper.getViewId("m4399_navigation_bar"))) != null) {
            navView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // navigation
        initNavigation();

        // register JS interfaces
        webView.addJsInterface(new CouponSelectorJsInterface(getOwnerActivity(), webView,
                couponId, couponChanged, new ResultCallback4<String>() {
            // Wraps the caller's listener so that every selection coming from the page also closes
            // the dialog.
            @Override
            public void onResult(AlResult<String> result) {
                selectListener.onResult(result);
                dismiss();
            }
        }, refreshListener), "opeNativeApi");
    }

    @Keep
    static class CouponSelectorJsInterface {
        /**
         * activity, alWebView and refreshListener are package-visible because CouponListRunnable
         * and CouponListDismissListener read them.
         */
        final Activity activity;
        final AlWebView alWebView;
        final ResultCallback4<Void> refreshListener;
        private final ResultCallback4<String> listener;
        private final String activelySelectiveCouponId;
        private final boolean couponSelectChanged;

        public CouponSelectorJsInterface(Activity activity, AlWebView alWebView,
                                         String activelySelectiveCouponId, boolean couponSelectChanged,
                                         ResultCallback4<String> listener,
                                         ResultCallback4<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.activelySelectiveCouponId = activelySelectiveCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        /**
         * Returns the current user's fields as a JSON string. accountType comes from the saved
         * login type and falls back to "4399" when none is stored.
         */
        @JavascriptInterface
        public String user() throws JSONException {
            UserModel cur = SdkFacade.getInstance().getUser();
            return new JSONStringer().object()
                    .key("uid").value(cur.uid)
                    .key("accessToken").value(cur.accessToken)
                    .key("state").value(cur.state)
                    .key("avatar").value(cur.avatar)
                    .key("nick").value(cur.nick)
                    .key("name").value(cur.name)
                    .key("server").value(cur.server)
                    .key("accountType").value(Prefs.getString("key_login_type", "4399"))
                    .endObject()
                    .toString();
        }

        /**
         * couponId is sent only when the selection changed; otherwise it is written as JSON null.
         * money is the amount of the current order.
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            return new JSONStringer().object()
                    .key("device").value(SdkFacade.getInstance().getDeviceInfo())
                    .key("env").value(SdkFacade.getInstance().getDeviceId())
                    .key("versionName").value(AppUtils.getVersionName())
                    .key("versionCode").value(AppUtils.getCachedCode())
                    .key("ua").value(RequestHeaders.getUserAgent())
                    .key("isPortrait").value(OperateCenter.getInstance().getConfig().isPortrait())
                    .key("couponId").value(couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(AppContext2.getInstance().getOrder().getMoney())
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public void kickOut(String params) throws JSONException {
            JSONObject json = new JSONObject(params);
            AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(),
                    606, json.optString("toast"));
        }

        @JavascriptInterface
        public void reportDomain(String host, int state) {
            NetworkClient.getClient().reportHighError(host, state);
        }

        @JavascriptInterface
        public void forwardEvent(int id, String label) {
            StatsReporter.reportEvent(id, label);
        }

        /**
         * Gives the page whatever restoreUrl returns for the action string.
         */
        @JavascriptInterface
        public String lookupUrl(String action) {
            return NetworkClient.getClient().restoreUrl(action);
        }

        @JavascriptInterface
        public void performAction(String action) throws JSONException {
            JSONObject json = new JSONObject(action);
            ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
            actionInfo.parse(json);

            ActionRouter.launchAction(activity, actionInfo);
        }

        // 弹出券选择
        @JavascriptInterface
        public void couponSelector(String params) throws JSONException {
            final JSONObject json = new JSONObject(params);
            JSONArray useAbleArray;
            JSONObject useAbleItem;
            List<Coupon> coupons = new ArrayList<>();

            // 优惠券数组
            if ((useAbleArray = json.optJSONArray("useAbleList")) != null && useAbleArray.length() > 0) {
                for (int i = 0; i < useAbleArray.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.parseJson(useAbleArray.optJSONObject(i));
                    coupons.add(coupon);
                }
            }
            // 优惠券缓存
            AppContext2.getInstance().getPayChannels().clear();
            AppContext2.getInstance().getPayChannels().addAll(coupons);

            // 回调选中的券
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(new AlResult<>(AlResult.OK, json.optString("coupon_id")));
                }
            });

            // 选择最佳优惠券曝光埋点上报
            useAbleItem = new JSONObject();
            useAbleItem.put("coupon_id", json.optString("best_coupon_id"));
            useAbleItem.put("coupon_pos", json.optInt("coupon_pos"));
            StatsReporter.reportEvent(108, String.valueOf(useAbleItem));
        }

        // 弹出优惠券 Goto 券列表
        @JavascriptInterface
        public void couponObtain(String jsonString) {
            // The raw JSON goes unparsed to CouponListRunnable, which builds the list dialog on
            // the UI thread.
            activity.runOnUiThread(new CouponListRunnable(this, jsonString));
        }
    }
}
