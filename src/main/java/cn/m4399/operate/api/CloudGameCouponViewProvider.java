/*
 * Builds a web-based coupon view. getView inflates a layout, finds the web view and registers a
 * JsInterface under the name opeNativeApi, then loads the coupon page URL from cached provider
 * data with an error handler. The page's JavaScript calls JsInterface to read user, SDK, device,
 * game and game-center details as JSON strings. It also uses JsInterface to pass back kick-out
 * results, actions, coupon timers, phone-binding requests and refreshed user data. Load failures
 * go to ErrorPageHandler, which shares the errorView field with this class and swaps it in for the
 * web view.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.DelayedCouponManager;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.RequestHeaders;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {

    /**
     * Set by getView; refreshCouponView checks it for null, so calls made before getView are
     * ignored.
     */
    private AlWebView webView;

    /**
     * Package-private so ErrorPageHandler and RetryClickListener can inflate, show and hide it; it
     * stays null until the first load error and is then reused.
     */
    View errorView;

    /**
     * Dialog shown when the page asks to bind a phone. Its confirm button reports code 0 with the
     * verify content text to the listener, while the close icon dismisses without reporting
     * anything.
     */
    private static class CouponVerifyDialog extends AbsDialog {

        private final OpeResultListener resultListener;

        public CouponVerifyDialog(@NonNull Activity activity, final OpeResultListener callback) {
            super(activity,
                    new DialogParams()
                            .layout(ResHelper.getLayoutId("m4399_ope_coupon_verify_dialog"))
                            .cancelable(true)
                            .width(ResHelper.getDimenId("m4399_ope_dialog_width_304")));

            // Outside touches do not dismiss it, while cancelable stays true, so the back key and
            // the close icon or button still can.
            this.setCanceledOnTouchOutside(false);
            this.setOwnerActivity(activity);
            resultListener = callback;
        }

        @Override
        protected void initViews() {
            findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

            AlignTextView title = (AlignTextView) this.findViewById(
                    ResHelper.getViewId("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView content = (AlignTextView) this.findViewById(
                    ResHelper.getViewId("m4399_ope_id_atv_coupon_verify_content"));
            Button bindBtn = (Button) this.findViewById(
                    ResHelper.getViewId("m4399_ope_id_btn_coupon_verify_confirm"));
            title.bindContent(
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_could_game_coupon_verify_title")),
                    ResHelper.getColorId("m4399_ope_color_333333"),
                    4.5f,
                    16);
            content.bindContent(
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_could_game_coupon_verify_content")),
                    ResHelper.getColorId("m4399_ope_color_666666"),
                    2,
                    14);
            bindBtn.setText(ResHelper.getStringId(
                    "m4399_ope_could_game_coupon_verify_button"));
            bindBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before dismiss, with the same string that the content
                    // view shows.
                    resultListener.onResult(
                            0, ResHelper.getString(ResHelper.getStringId("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }

        /**
         * Nothing to load; all content is set in initViews.
         */
        @Override
        protected void initData() {
        }
    }

    @Keep
    private static class JsInterface {
        private final String gameBoxToken;
        private final Activity activity;
        private final OpeResultListener kickOutListener;
        private final OpeResultListener verifyListener;

        public JsInterface(Activity activity, String gameBoxToken,
                           OpeResultListener kickOutListener, OpeResultListener verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        /**
         * Returns the token given to getView together with a fixed account type, as a JSON string
         * for the page.
         */
        @JavascriptInterface
        public String user() throws JSONException {
            return new JSONStringer().object()
                    .key("gameBoxToken")
                    .value(this.gameBoxToken)
                    .key("accountType")
                    .value("4399")
                    .endObject().toString();
        }

        /**
         * Builds the SDK context JSON for the page: orientation, cloud flag, source label, device
         * info, device id, app version, user agent and recording state, plus window dimensions on
         * M and later.
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            // Only the two portrait constants count as portrait; any other requested orientation,
            // including unspecified, reports false.
            int requestedOrientation = this.activity.getRequestedOrientation();
            // screenRecordSupport is true only on Lollipop or later while a recording is active;
            // cid is always written as an empty string.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key("isPortrait")
                    .value(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .key("forCloud")
                    .value(OperateCenter.getInstance().getConfig().isForCloud())
                    .key("source")
                    .value(
                            ResHelper.getString(
                                    ResHelper.getStringId(
                                            "m4399_ope_could_game_coupon_general")))
                    .key("device")
                    .value(SdkFacade.getInstance().getDeviceInfo())
                    .key("env")
                    .value(SdkFacade.getInstance().getDeviceId())
                    .key("versionName")
                    .value(AppUtils.getVersionName())
                    .key("versionCode")
                    .value(AppUtils.getCachedCode())
                    .key("ua")
                    .value(RequestHeaders.getUserAgent())
                    .key("screenRecordSupport")
                    .value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && ScreenRecordHelper.isRecording())
                    .key("cid")
                    .value("");
            int sdkInt = Build.VERSION.SDK_INT;
            long cid = 0;
            // Window size keys are added only on Android M and later. Each measured dimension is
            // doubled before pxToDp, e.g. a 540 px width is passed as 1080. closeWidth and
            // closeHeight come from cid, which is 0.
            if (sdkInt >= Build.VERSION_CODES.M) {
                Window w = this.activity.getWindow();
                int width = ResHelper.pxToDp(
                        DialogWindowHelper.computeWindowDimension(w, "width") * 2);
                int height = ResHelper.pxToDp(
                        DialogWindowHelper.computeWindowDimension(w, "height") * 2);
                int mainWidth = ResHelper.pxToDp(
                        DialogWindowHelper.computeWindowDimension(w, "left") * 2);
                int viceWidth = ResHelper.pxToDp(
                        DialogWindowHelper.computeWindowDimension(w, "viceWidth") * 2);
                stringer.key("width")
                        .value(width)
                        .key("height")
                        .value(height)
                        .key("mainWidth")
                        .value(mainWidth)
                        .key("viceWidth")
                        .value(viceWidth)
                        .key("closeWidth")
                        .value(cid)
                        .key("closeHeight")
                        .value(cid);
            }
            // endObject closes the object opened at the top, whether or not the M-only keys were
            // added.
            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public String device() throws JSONException {
            return new JSONStringer().object()
                    .key("model")
                    .value(Build.MODEL)
                    .key("version")
                    .value(DeviceInfo.systemVersion)
                    .key("api")
                    .value(Build.VERSION.SDK_INT)
                    .key("network")
                    .value(DeviceInfo.getNetworkType())
                    .endObject().toString();
        }

        @JavascriptInterface
        public String game() throws JSONException {
            // Account info may be null, and then union is empty. The cached provider data with its
            // gameBox, game and teamInfo parts, and the config, must be present before the page
            // calls this, since their fields are read directly.
            PayConfig config = AppContext2.getInstance().getAccountInfo();
            ProviderConfig provider = SdkFacade.getInstance().getCachedData();
            ProviderConfig.GameBoxInfo box = provider.gameBox;
            ProviderConfig.GameInfo client = provider.game;
            OperateConfig config2 = OperateCenter.getInstance().getConfig();
            return new JSONStringer().object()
                    .key("union")
                    .value(config == null ? "" : config.gameUnion)
                    .key("key")
                    .value(config2.getGameKey())
                    .key("pkgName")
                    .value(AppContext.getContext().getPackageName())
                    .key("clientId")
                    .value(client.clientId)
                    .key("boxId")
                    .value(box.boxId)
                    .key("forumId")
                    .value(box.forumId)
                    .key("circleId")
                    .value(box.circleId)
                    .key("orientation")
                    .value(config2.getOrientation())
                    .key("team")
                    .value(provider.teamInfo.team)
                    .endObject().toString();
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            return new JSONStringer().object()
                    .key("installed")
                    .value(PackageChecker.isGameCenterInstalled())
                    .key("udid")
                    .value(SdkFacade.getInstance().getUdid())
                    .key("versionName")
                    .value(AppUtils.fetchGameCenterVersionName())
                    .key("versionCode")
                    .value(AppUtils.getGameCenterVersionCode())
                    .endObject().toString();
        }

        @JavascriptInterface
        public void kickOut(String args) throws JSONException {
            // A malformed args string throws JSONException out of the bridge call; a missing code
            // becomes 0 and a missing toast an empty string.
            JSONObject json = new JSONObject(args);
            this.kickOutListener.onResult(json.optInt("code"),
                    json.optString("toast"));
        }

        @JavascriptInterface
        public void performAction(String args) throws JSONException {
            // The JSON is parsed into an ActionInfo, which is then launched from the activity
            // hosting the page.
            JSONObject jsonObject = new JSONObject(args);
            ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
            actionInfo.parse(jsonObject);
            ActionRouter.launchFromUi(this.activity, actionInfo);
        }

        @JavascriptInterface
        public String sync(String coupons) throws JSONException {
            // Each key of the coupons object is a coupon id mapped to remaining hours; entries go
            // into the session's delay map under uid-couponId, so they are kept per user.
            DelayedCouponManager manager = SdkFacade.getInstance().getSession();
            JSONObject json = new JSONObject(coupons);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String couponId = keys.next();
                // getInt throws JSONException if a value is not a number, which ends the loop with
                // the earlier entries already stored.
                int remainHours = json.getInt(couponId);
                String uid = SdkFacade.getInstance().getUser().uid;
                manager.getDelayMap().put(uid + '-' + couponId, remainHours);
                // init runs after each stored entry, so it runs once per coupon and not at all for
                // an empty object.
                manager.init();
            }
            // The map's text form is returned with the current user's uid prefix removed from the
            // keys, e.g. key 123-abc for uid 123 appears as abc.
            return manager.getDelayMap().toString().replaceAll(
                    SdkFacade.getInstance().getUser().uid + "-", "");
        }

        @JavascriptInterface
        public void bindPhone(String source) {
            // JavaScript bridge calls arrive off the main thread, so the dialog is created and
            // shown on the UI thread; source is not read.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CouponVerifyDialog dialog = new CouponVerifyDialog(activity, verifyListener);
                    dialog.show();
                }
            });
        }

        @JavascriptInterface
        public void refreshUser(String args) throws JSONException {
            // Replaces the SDK's current user with one parsed from the page's JSON; malformed JSON
            // throws before the user is touched.
            JSONObject obj = new JSONObject(args);
            UserModel user = new UserModel();
            user.parse(obj);
            SdkFacade.getInstance().setUser(user);
        }
    }

    /**
     * Returns an empty array, so no URL interceptors are registered and the page loads with only
     * the error handler.
     */
    private UrlInterceptor[] createHandlers() {
        return new UrlInterceptor[0];
    }

    /**
     * Each call creates a new handler bound to this provider, so that it can set the shared
     * errorView.
     */
    private PageErrorCallback createErrorHandler(Activity activity, View view,
                                                 AlWebView webView, String url) {
        return new ErrorPageHandler(this, view, webView, url, activity);
    }

    @SuppressLint("InflateParams")
    public View getView(Activity activity, String gameBoxToken,
                        OpeResultListener kickOutListener, OpeResultListener verifyListener) {
        // Inflated with a null parent, so the caller must attach the returned view.
        View view = activity.getLayoutInflater()
                .inflate(ResHelper.getLayoutId("m4399_ope_support_fragment_html"), null);

        webView = (AlWebView) view.findViewById(ResHelper.getViewId("m4399_webview_parent"));
        // The bridge is registered before the URL is loaded, so the page's scripts can reach
        // opeNativeApi as soon as they run.
        webView.addJsInterface(new JsInterface(activity, gameBoxToken, kickOutListener, verifyListener),
                "opeNativeApi");
        // The URL comes from cached provider data, which must already be loaded when getView is
        // called.
        String url = SdkFacade.getInstance().getCachedData().couponPage.url;
        webView.loadUrlWithHandlers(url,
                createErrorHandler(activity, view, webView, url), createHandlers());
        return view;
    }

    public void refreshCouponView() {
        if (webView != null) {
            // A javascript: URL runs the page's global couponRenderRefresh function in the loaded
            // page.
            webView.loadUrl("javascript:window.couponRenderRefresh();");
        }
    }
}
