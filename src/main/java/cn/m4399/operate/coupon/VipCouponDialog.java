/*
 * Requests VIP coupon offers from the server and, on a successful reply, shows them in a paged
 * dialog. The dialog's buttons close it, report a claim or open a GameBoxLauncher destination.
 * fetchCoupons posts the common parameters plus user state, game key and a stored "connects"
 * string. CouponResponse.isSuccess saves any "connects" object the server returns under a per-user
 * key, so the next request sends it back. A failed request and each dismissal of the dialog both
 * end in CouponManager.requestCoupon. Button clicks report stat events carrying a separate
 * connects JSON built in initViews; for the claim actions it also carries the chosen coupon id.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.CouponManager;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 会员优惠券弹框
 */
public class VipCouponDialog {
    private static final String COUPON_URL =
            "https://m.operator-api.example/openapiv2/gbcoupon-vipNew.html";

    /**
     * 申请优惠券
     */
    public static void fetchCoupons() {
        // getCommonParams must return a ChainedMap. The cast view and params are the same object,
        // so the entries put below go into the request body.
        HashMap params = SdkFacade.getInstance().getCommonParams();
        ChainedMap chainedParams = (ChainedMap) params;
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        // The first request for a user sends an empty string, because nothing is stored under that
        // user's key yet.
        params.put("connects", Prefs.getString(connectsKey(), ""));
        HttpRequestBuilder.post()
                .setUrl(COUPON_URL)
                .addBodyParams(chainedParams)
                .executeAsync(CouponResponse.class, new ResultCallback4<CouponResponse>() {
                    @Override
                    public void onResult(AlResult<CouponResponse> result) {
                        // Success is decided by CouponResponse.isSuccess. The dialog is attached
                        // to whatever activity the facade holds when the reply arrives.
                        if (result.success()) {
                            new CouponDialog(
                                    SdkFacade.getInstance().getActivity(), result.data()).show();
                        } else {
                            CouponManager.requestCoupon();
                        }
                    }
                });

    }

    private static String connectsKey() {
        // Example: a uid of 42 gives the key "key_vip_coupon_connects_42", so stored values are
        // kept apart per user.
        return "key_vip_coupon_connects_" + SdkFacade.getInstance().getUser().uid;
    }

    @SuppressWarnings("CanBeFinal")
    private static class CouponResponse implements ResponseParser {
        JSONArray coupons;
        JSONObject config;

        String title;
        String cancelName;
        String okName;
        String cancelFunc;
        String okFunc;
        String okUrl;
        String cancelUrl;

        JSONObject cancelButton;
        JSONObject okButton;
        JSONObject closeButton;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Saving happens before the success check, so a "connects" object is stored even from
            // a failing reply. Success needs code 200 and a non-null "result" member.
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                Prefs.putString(connectsKey(), String.valueOf(connects));
            }
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Missing objects leave the matching fields null, while optString gives "" for a
            // missing key inside a button object that is present.
            coupons = json.optJSONArray("coupons");
            config = json.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }

    private static class CouponDialog extends AbsDialog {
        /**
         * Static, so it is shared by every CouponDialog. Each constructor overwrites it, and all
         * click handlers read the latest one.
         */
        private static CouponResponse response;
        private int currentIndex;
        private String connects;

        private CouponDialog(Activity activity, CouponResponse response) {
            super(activity, new AbsDialog.DialogParams()
                    .layout(ResHelper.getLayoutId("m4399_ope_vip_coupon_new_dialog"))
                    .width(ResHelper.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
            CouponDialog.response = response;
            setOwnerActivity(activity);
        }

        @Override
        protected void initViews() {
            StatsReporter.report(161);
            MaxHeightScrollView scrollView = findViewById(
                    ResHelper.getViewId("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(
                    ResHelper.getDimenId("m4399_operate_dialog_max_height"));
            ViewPager viewPager = findViewById(
                    ResHelper.getViewId("m4399_ope_vip_coupon_new_viewPager"));
            VipCouponPagerAdapter pagerAdapter = new VipCouponPagerAdapter();
            // The response must carry a coupons array; each element becomes one page, in array
            // order.
            final int count = response.coupons.length();
            for (int i = 0; i < count; i++) {
                pagerAdapter.addCoupon(
                        new VipCouponPagerAdapter.Coupon(response.coupons.optJSONObject(i)));
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // currentIndex starts at 0 and follows the selected page; the claim actions
                    // use it to pick the coupon id.
                    currentIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // A limit equal to the page count keeps every coupon page instantiated instead of
            // recreating pages while paging.
            viewPager.setOffscreenPageLimit(count);
            final UnderlinePageIndicator pageIndicator = findViewById(
                    ResHelper.getViewId("m4399_ope_vip_coupon_line_indicator"));
            // With zero or one coupon the indicator is hidden and never attached to the pager.
            if (count <= 1) {
                pageIndicator.setVisibility(View.GONE);
            } else {
                pageIndicator.setViewPager(viewPager);
            }
            setText(ResHelper.getViewId("m4399_ope_id_tv_coupon_dialog_title"),
                    Html.fromHtml(response.title));

            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_get"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleAction(response.okFunc, response.okUrl);
                        }
                    });

            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_cancel"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleAction(response.cancelFunc, response.cancelUrl);
                        }
                    });

            // The box button, shown in the two-button layout with okName, runs the same ok action
            // as the single get button.
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_box"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleAction(response.okFunc, response.okUrl);
                        }
                    });
            setOnClick(ResHelper.getViewId("m4399_ope_id_iv_coupon_close"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

            // When both buttons are configured, the two-button row is switched on with cancelName
            // and okName. When only btn_ok is configured, the single get button is switched on.
            // With no btn_ok, neither is switched on here.
            if (response.cancelButton != null && response.okButton != null) {
                setInvisibleUnless(
                        ResHelper.getViewId("m4399_ope_id_rl_coupon_btn_parent"), true);
                setText(ResHelper.getViewId("m4399_ope_id_btn_coupon_cancel"), response.cancelName);
                setText(ResHelper.getViewId("m4399_ope_id_btn_coupon_box"), response.okName);
            } else if (response.okButton != null) {
                setInvisibleUnless(
                        ResHelper.getViewId("m4399_ope_id_btn_coupon_get"), true);
                setText(ResHelper.getViewId("m4399_ope_id_btn_coupon_get"), response.okName);
            }
            // Without a btn_x object in the config, the close icon is switched off.
            if (response.closeButton == null) {
                setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_iv_coupon_close"), false);
            }
            try {
                // Builds the stat payload {"vip_month":1,"uid":U} with the current user's uid; a
                // JSONException leaves connects null.
                JSONStringer jsonStringer = new JSONStringer()
                        .object()
                        .key("vip_month")
                        .value(1L)
                        .key("uid")
                        .value(SdkFacade.getInstance().getUser().uid)
                        .endObject();
                connects = jsonStringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handleAction(String func, String url) {
            // An unknown or empty func matches no case and does nothing. func itself must be
            // non-null, because a switch on a null String throws NullPointerException.
            switch (func) {
                case "close":
                    dismiss();
                    // dismiss runs before the report, and through the override it also triggers
                    // CouponManager.requestCoupon.
                    StatsReporter.reportEvent(38, connects);
                    break;
                case "jump-to-game-box-activies":
                    new GameBoxLauncher()
                            .withTraceText(
                                    ResHelper.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .toActivityDetail(
                                    Integer.parseInt(
                                            Uri.parse(url)
                                                    .getLastPathSegment()
                                                    .replace(".html", "")),
                                    url)
                            .openOnUi(getOwnerActivity());
                    // Unlike close and close_get, this case does not dismiss the dialog.
                    StatsReporter.reportEvent(37, connects);
                    break;
                case "close_get":
                    try {
                        // Example: starting from {"vip_month":1,"uid":U}, this adds the "id" of
                        // the coupon at currentIndex as coupon_id, plus "goto":"sdk", before event
                        // 39 is reported. If parsing fails, the unchanged payload is sent.
                        final JSONObject jsonObject = new JSONObject(connects);
                        jsonObject.put("coupon_id",
                                response.coupons.optJSONObject(currentIndex)
                                        .optString("id"));
                        jsonObject.put("goto", "sdk");
                        connects = String.valueOf(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a toast confirms the claim; this branch makes no request before the
                    // dialog closes.
                    ToastUtils.show(ResHelper.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    StatsReporter.reportEvent(39, connects);
                    break;
                case "jump-to-post-coupon":
                    try {
                        // Same enrichment as close_get but with "goto":"box". The dialog stays
                        // open while the coupon page opens and event 36 is reported.
                        final JSONObject jsonObject = new JSONObject(connects);
                        jsonObject.put("coupon_id",
                                response.coupons.optJSONObject(currentIndex)
                                        .optString("id"));
                        jsonObject.put("goto", "box");
                        connects = String.valueOf(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This launch sets its source through withTrace rather than withTraceText.
                    new GameBoxLauncher()
                            .toCoupon(response.coupons.optJSONObject(currentIndex)
                             .optString("id"))
                            .withTrace(
                                    new StatKeyBuilder()
                                            .appendSegment(ResHelper.getString(
                                                    ResHelper.getStringId(
                                                            "m4399_ope_coupon_new_dialog_from")))
                                    .appendSegment(
                                            ResHelper.getString(ResHelper.getStringId(
                                                    "m4399_ope_coupon_new_jump_to_from"))))
                            .openOnUi(getOwnerActivity());
                    StatsReporter.reportEvent(36, connects);
                    break;
            }
        }

        @Override
        protected void initData() {

        }

        @Override
        public void dismiss() {
            // Dismissals from the close icon and from the close and close_get actions all come
            // through here. CouponManager.requestCoupon therefore follows the dialog closing, just
            // as it follows a failed request in fetchCoupons.
            super.dismiss();
            CouponManager.requestCoupon();
        }
    }
}
