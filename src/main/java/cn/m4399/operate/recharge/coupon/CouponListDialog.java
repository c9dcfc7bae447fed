/*
 * Vice dialog that lists coupons in a web page. It builds full-width, cancelable params with a
 * translucent or opaque theme and hands them to CouponBaseDialog. initViews adds a JS bridge, a
 * chrome client that toggles the close control with load progress, and a progress animation on the
 * close icon. Each window focus change pushes the session's coupon states to the page.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CouponListDialog extends CouponBaseDialog {
    private final String userId;

    public CouponListDialog(@NonNull Activity activity, String url,
                            boolean landscape, String uid, boolean translucent) {
        super(activity, url, 2, buildParams(translucent));
        userId = uid;

        // Stored before show, since CouponBaseDialog reads it when it lays out the buttons.
        setLandscape(landscape);
    }

    private static AbsDialog.DialogParams buildParams(boolean translucent) {
        // Width -1 is Android's MATCH_PARENT, so the dialog spans the full width. The translucent
        // flag picks the translucent or the opaque theme.
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper
                                .getLayoutId("m4399_ope_uc_vice_dialog"))
                .width(-1)
                .cancelable(true)
                .theme(translucent ?
                               ResHelper.getStyleId("m4399.Operate"
                                                            + ".Pay.ViceDialog.Translucent.Theme")
                               : ResHelper.getStyleId("m4399.Operate"
                                                              + ".Pay.ViceDialog.Theme"))

                .animation(ResHelper.getStyleId("m4399.Operate"
                                                        + ".Anim.New.UserCenterDialog"));
        return params;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Removes every "uid-" prefix from the coupon-state text. For uid 42, an entry written
        // "42-7" becomes "7".
        String coupons = SdkFacade.getInstance().getSession()
                                  .getCouponStates().toString()
                                  .replaceAll(SdkFacade.getInstance()
                                                       .getUser().uid
                                                      + "-", "");
        // The webView may still be null, so the push to the page is skipped in that case.
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", coupons);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The bridge is exposed to the page as "opeNativeApi", and its callback ignores the
        // result.
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView,
                                          this, userId,
                                          new ResultCallback4<Void>() {
                                              @Override
                                              public void onResult(
                                                      AlResult<Void> result) {
                                              }
                                          }), "opeNativeApi");

        // Replaces the web chrome client with one that ties the close control to load progress.
        webView.setWebChromeClient(new CouponChromeClient(this, webView));

        ImageView close =
                (ImageView) this.findViewById(ResHelper.getViewId
                        ("m4399_ope_id_iv_cpb"));
        int normal = ResHelper.getColor(ResHelper.getColorId(
                "m4399_ope_color_c6c6c6"));
        // Starts the progress animation on the close icon in the grey color resource.
        AnimUtils.startProgressAnim(close, normal, 1);
    }

    private static class CouponChromeClient extends AlWebView.ProgressChromeClient {
        private final Dialog dialog;

        public CouponChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress update lets the helper decide again whether the close control is
            // visible.
            DialogWindowHelper.updateCloseVisibility(dialog, newProgress);
        }
    }
}
