/*
 * Shows an optional "retain" dialog before a payment goes ahead, driven by the VIP info in the
 * current order state. If that info is absent or marks the normal flow, the callback gets OK at
 * once. Otherwise a two-button dialog is shown. For an order with a coupon it displays a coupon
 * card. Without one it shows either retain text or a VIP card, plus a link that opens a web page
 * in a secondary dialog. The positive button reports OK and the negative button reports BAD.
 * Statistics events are reported when the dialog is shown and on each button or link click.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.CouponBaseDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

public class PayRetainDialog {
    /**
     * The callback is called exactly once per dialog path: OK from the positive button or when no
     * dialog is needed, BAD from the negative button. Each button dismisses the dialog before
     * calling back.
     */
    public void showRetainDialog(final Activity activity, final ResultCallback4<Void> callback) {
        final ProfileParser.VipInfo info = AppContext2.getInstance().getOrderState().vipInfo;
        // A null vipInfo or a true normalFlow skips the dialog entirely and falls through to an
        // immediate OK.
        if (info != null && !info.normalFlow) {
            final PayParams order = AppContext2.getInstance().getOrder();
            // Captured once so the button handlers, the content branch and the show event all
            // agree on coupon versus non-coupon. For example, a coupon order reports 136 on show,
            // then 137 or 138.
            final boolean isCoupon = order.hasCoupon();
            AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                    .title(info.interruptTitle)
                    .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                    .positiveButton(info.button1Name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(AlResult.OK);

                            // The stats id comes in pairs by order type: 137 for a coupon order,
                            // 112 otherwise.
                            StatsReporter.report(isCoupon ? 137 : 112);
                        }
                    })
                    .negativeButton(info.button2Name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(AlResult.BAD);

                            // 138 for a coupon order, 113 otherwise.
                            StatsReporter.report(isCoupon ? 138 : 113);
                        }
                    })
                    .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .layout(ResHelper.getLayoutId("m4399_ope_pay_retain_dialog"));
            // showing
            new ActionDialog(activity, params) {
                @Override
                protected void initViews() {
                    // 追加对应挽留内容视图
                    LinearLayout contentLayout = (LinearLayout)findViewById(ResHelper.getViewId("m4399_ope_pay_retain_content_ll"));
                    if (isCoupon) {
                        // 礼券消耗提示
                        Coupon coupon = order.getCoupon();
                        // Replaces the title set from info.interruptTitle with a string that has
                        // the coupon quota formatted into it.
                        setText(ResHelper.getViewId("m4399_id_tv_dialog_title"), ArrayUtils.format(ResHelper.getStringId("m4399_ope_pay_retain_coupon_title"), coupon.quota));
                        // 礼券卡片
                        View cardView = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_pay_retain_coupon_content"));
                        contentLayout.addView(cardView);
                        PayViewBinder binder = new PayViewBinder();
                        binder.bindCouponView((ViewGroup)cardView, coupon);
                    } else {
                        // 追加挽留内容
                        addRetainContent(contentLayout, info);

                        // The link text and its arrow are made visible only in the non-coupon
                        // branch; the coupon layout never shows them.
                        setInvisibleUnless(ResHelper.getViewId("m4399_ope_pay_retain_know"), true);
                        setInvisibleUnless(ResHelper.getViewId("m4399_ope_pay_retain_know_arrow"), true);
                        setText(ResHelper.getViewId("m4399_ope_pay_retain_know"), info.linkName);
                        setOnClick(ResHelper.getViewId("m4399_ope_pay_retain_know"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When linkUrl is empty, showViceDialog shows nothing, but the 139
                                // event below is still reported.
                                showViceDialog(activity, info.linkUrl);

                                StatsReporter.report(139);
                            }
                        });
                    }

                    // 挽留弹窗事件统计
                    StatsReporter.report(isCoupon ? 136 : 135);
                }
            }.show();
        } else {
            callback.onResult(AlResult.OK);
        }
    }

    /**
     * Picks the content by whether interruptDetail is present: a null detail gives a plain text
     * view with interruptContent, otherwise a VIP card filled from the detail.
     */
    private void addRetainContent(LinearLayout contentLayout, ProfileParser.VipInfo info) {
        if (info.interruptDetail == null) {
            View retainView = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_pay_retain_dialog_content"));
            contentLayout.addView(retainView);
            // The layout params are read after addView, so they are the LinearLayout params the
            // parent assigned; this is why the casts below hold. Only the top margin changes, to
            // -4dp, while left, right and bottom keep their values.
            ViewGroup.LayoutParams params = retainView.getLayoutParams();
            ((ViewGroup.MarginLayoutParams)params).setMargins(
                    ((LinearLayout.LayoutParams)params).leftMargin,
                    ResHelper.dpToPx(-4.0F),
                    ((LinearLayout.LayoutParams)params).rightMargin,
                    ((LinearLayout.LayoutParams)params).bottomMargin);

            ((TextView)retainView.findViewById(ResHelper.getViewId("m4399_ope_pay_retain_content"))).setText(info.interruptContent);
        } else {
            // 新增 VIP 卡
            View vipCard = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_pay_vip_card"));
            contentLayout.addView(vipCard);

            // 填充 VIP 信息
            PayViewBinder binder = new PayViewBinder();
            binder.fillVipCard((ViewGroup)vipCard, info.interruptDetail, false);
        }
    }

    // 查看挽留联动
    private void showViceDialog(final Activity activity, String url) {
        // A null or empty url returns early, so no secondary dialog is created.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A width of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog spans the full
        // width.
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_uc_vice_dialog"))
                .width(-1)
                .cancelable(true)
                .theme(ResHelper.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                .animation(ResHelper.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"));
        new CouponBaseDialog(activity, url, 2, params) {
            @Override
            protected void initViews() {
                // The superclass setup runs first, so webView is ready before the JS interface and
                // chrome client are attached below.
                super.initViews();
                setLandscape(true);
                // JS 回调
                webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "", new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> aVoid) {

                    }
                }), "opeNativeApi");
                // progress
                webView.setWebChromeClient(new ProgressWebChromeClient(this, webView));
                // loading
                ImageView progress = (ImageView)findViewById(ResHelper.getViewId("m4399_ope_id_iv_cpb"));
                // Starts the loading animation on the progress image in the given grey color.
                AnimUtils.startProgressAnim(progress, ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_c6c6c6")), 1);
            }
        }.show();
    }


    /**
     * 根据网页加载进度更新对话框
     */
    private static class ProgressWebChromeClient extends AlWebView.ProgressChromeClient {
        /**
         * The dialog whose close button is updated as the page loads.
         */
        private final Dialog dialog;

        public ProgressWebChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes the load progress (0 to 100) to DialogWindowHelper, which decides whether the
            // dialog's close button is shown.
            DialogWindowHelper.updateCloseVisibility(dialog, newProgress);
        }
    }
}
