/*
 * Decides whether a phone-binding page must follow login, shows that page and reports its outcome.
 * parseConnects, which runs on each oauth response, stores the bind settings in static fields.
 * startBindPhone reads those fields: it returns OK at once when binding is off, otherwise it
 * stores the callback and opens BindPhoneFragment in OperateActivity once
 * BindPhoneHelper.checkBindPhone answers 0. The fragment learns the outcome from page script calls
 * and closes itself when SdkFacade notifies a UserModel. Whatever closes it, onDestroy reports the
 * outcome to the stored callback, so parseConnects and startBindPhone must run before the fragment
 * opens.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.BindPhoneHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {

    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {

        /**
         * These codes are sent by the page through the script bridge. Either one, or skipAllowed
         * being set, makes onDestroy report success.
         */
        private static final int STATE_SKIPPED = 1;
        private static final int STATE_BOUND = 2;
        private int resultCode;
        private String resultMessage;

        /**
         * Called from page script. It records the outcome and closes the activity, so onDestroy
         * reports it to resultCallback.
         */
        @Keep
        @JavascriptInterface
        public void onResult(int code, String msg) {
            resultCode = code;
            resultMessage = msg;
            finishActivity();
        }

        /**
         * Records the outcome without closing. The skipped code also passes the right nav view to
         * setVisibleUnless with false.
         */
        @Keep
        @JavascriptInterface
        public void result(int code, String msg) {
            resultCode = code;
            resultMessage = msg;
            if (code == STATE_SKIPPED) {
                setVisibleUnless(ResHelper.getViewId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Registered in initViews. Any UserModel published through SdkFacade closes the page,
            // and other notifications are ignored.
            if (arg instanceof UserModel) {
                finishActivity();
            }
        }

        @Override
        public void onDestroy() {
            // The outcome is decided at teardown, whatever closed the page. Bound, skipped or
            // skip-allowed gives code 0 success; anything else sets the floating view invisible
            // and gives code 1. resultMessage stays null if the page never called back.
            if (resultCode == STATE_BOUND || resultCode == STATE_SKIPPED || skipAllowed) {
                resultCallback.onResult(new AlResult<Void>(0, true, resultMessage));
            } else {
                AccountManager.setFloatingVisible(false);
                resultCallback.onResult(new AlResult<Void>(1, false, resultMessage));
            }
            // 注销监听
            SdkFacade.getInstance().deleteObserver(this);
            super.onDestroy();
        }

        @Override
        public boolean interceptBackPress() {
            // Returns true, intercepting back, only for a mandatory bind. When skipping is allowed
            // it returns false.
            return !skipAllowed;
        }

        @Override
        protected void initViews() {
            super.initViews();

            // If the activity is already gone, no observer, script bridge or navigation setup
            // takes place.
            if (!PackageChecker.isActivityAlive(getActivity())) {
                return;
            }

            setCancelable(skipAllowed);

            // 注册监听
            SdkFacade.getInstance().addObserver(this);

            // Exposes onResult and result to page script under this name.
            webView.addJsInterface(this, "bindPhoneCallback");
            // The single-text tool closes the page, and onDestroy then reports the outcome.
            new NavigationBar(findView(ResHelper.getViewId("m4399_navigation_bar")))
                    .addTool(ResHelper.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finishActivity();
                                }
                            });
            // With skipping allowed, the right nav view becomes a styled skip label and the return
            // view is passed to setVisibleUnless. Otherwise the right nav view is passed instead.
            if (skipAllowed) {
                TextView btnRight = (TextView) findView(ResHelper.getViewId("m4399_operate_nav_right"));
                btnRight.setText(ResHelper.getString(ResHelper.getStringId("m4399_ope_account_bind_skip")));
                btnRight.setTextSize(14.0f);
                btnRight.setTextColor(ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_bind_skip")));
                setVisibleUnless(ResHelper.getViewId("m4399_nav_return"), false);
            } else {
                setVisibleUnless(ResHelper.getViewId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        protected void close() {
            // Closing goes through finishActivity, so the outcome is still reported in onDestroy,
            // as it is for every other exit.
            finishActivity();
        }
    }

    /**
     * These static fields are set by parseConnects and read by startBindPhone and the fragment.
     * They hold the last parsed values until the next parse changes them.
     */
    private static boolean bindEnabled; // 需要绑定手机
    private static boolean skipAllowed; // 允许跳过绑定
    private static String bindPhoneUrl;
    private static String bindPhoneTitle;
    /**
     * Replaced on each startBindPhone call that gets past the early checks. onDestroy reports to
     * whichever callback was set last.
     */
    private static ResultCallback4<Void> resultCallback; // 绑定手机后回调

    /**
     * 绑定手机的配置。
     *
     * @param json 后台返回的数据
     */
    public static void parseConnects(JSONObject json) {
        // Each missing or mismatched level sets bindEnabled to false and returns early.
        // skipAllowed, the title and the URL keep whatever an earlier parse left in them.
        if ((json = json.optJSONObject("connects")) == null) {
            bindEnabled = false;
            return;
        }

        JSONObject bp = json.optJSONObject("event");
        if (bp == null || !bp.optString("type").equals("redirect")) {
            bindEnabled = false;
            return;
        }

        // The url object carries both a type, which must be phone, and the value used as the page
        // address.
        JSONObject event = bp.optJSONObject("url");
        if (event == null || !event.optString("type").equals("phone")) {
            // A non-phone URL turns binding off.
            bindEnabled = false;
            return;
        }

        // Skipping is allowed by the mere presence of a btn_skip object, whatever it contains.
        skipAllowed = bp.optJSONObject("btn_skip") != null;
        bindPhoneTitle = bp.optString("title");

        bindEnabled = true;

        // The flag is inserted before the fragment, so a#b becomes a?isHideTop=1#b. A value
        // without # just has the flag appended, and anything after a second # is dropped: a#b#c
        // gives a?isHideTop=1#b.
        String[] parts = event.optString("value").split("#");
        if (parts.length > 1) {
            bindPhoneUrl = parts[0] + "?isHideTop=1" + "#" + parts[1];
        } else {
            bindPhoneUrl = parts[0] + "?isHideTop=1";
        }
    }

    /**
     * 开始绑定手机。
     *
     * @param activity 当前 Activity
     * @param callback 绑定手机的结果回调
     */
    public static void startBindPhone(final Activity activity,
                                      ResultCallback4<Void> callback) {
        // A dead activity returns without calling the callback at all.
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        // With binding off or no URL, the callback gets AlResult.OK at once and no page opens.
        if (!bindEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            callback.onResult(AlResult.OK);
            return;
        }

        // Stored before the check so that the fragment's onDestroy can report to it.
        resultCallback = callback;

        BindPhoneHelper.checkBindPhone(new OpeResultListener() {
            @Override
            public void onResult(int code, @Nullable String data) {
                // Only code 0 opens the page. For any other code nothing opens and the stored
                // callback is not called here.
                if (code == 0) { // 执行绑定
                    HtmlFragment.newBuilder().setFragmentClass(BindPhoneFragment.class)
                            .setTitle(bindPhoneTitle)
                            .setEntryUrl(bindPhoneUrl)
                            .startInContainer(activity, 0, OperateActivity.class);
                }
            }
        });
    }
}
