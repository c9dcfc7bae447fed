/*
 * Shows a login prompt dialog when the cached account config enables it. showIntercept posts a
 * label request built from the common params, the user's state and a fixed key. It then shows
 * InterceptDialog with whatever result arrives, and falls back to resource strings for the title,
 * content and button when the fetch failed. The button starts a TYPE_LOGIN login. The dialog
 * observes AccountLoginManager and closes when a valid user arrives or when auto-dismiss is
 * configured.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login intercept popup.
 */
public class InterceptPopup {
    /**
     * Response model for the popup; success needs code 200 and a non-empty result.
     */
    private static class InterceptInfo implements ResponseParser {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return new JsonChecker().requireEquals(200, "code").requireNotEmpty("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            content = json.optString("content");
            title = json.optString("title");

            JSONArray buttons = json.optJSONArray("buttons");
            // Only the first button entry is read; a missing array or entry leaves the name and
            // func null.
            if (buttons != null) {
                JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                }
            }
        }
    }

    private static class InterceptDialog extends ConfirmDialog implements Observer {
        private InterceptDialog(final Activity activity, AlResult<InterceptInfo> interceptResult) {
            // The dialog registers as an observer as soon as it is built; dismiss removes it.
            super(activity, buildParams(activity, interceptResult), buildContent(interceptResult));

            AccountLoginManager.getInstance().addObserver(this);
        }

        private static AbsDialog.DialogParams buildParams(final Activity activity, AlResult<InterceptInfo> interceptResult) {
            String title = interceptResult.success() ? interceptResult.data().title :
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_account_intercept_dialog_title"));

            return new AbsDialog.DialogParams().title(title).negativeButton(
                    interceptResult.success() ? interceptResult.data().buttonName :
                            ResHelper.getString(ResHelper.getStringId("m4399_ope_account_intercept_dialog_action")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Check network availability at first.
                            if (PackageChecker.isNetworkAvailable()) {
                                requestLogin(activity);
                            } else {
                                ToastUtils.show(ResHelper.getStringId("m4399_network_error_no_connection"));
                            }
                        }
                    });
        }

        private static String buildContent(AlResult<InterceptInfo> interceptResult) {
            return interceptResult.success() ? interceptResult.data().content :
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_account_intercept_dialog_content"));
        }

        @Override
        public void dismiss() {
            // Stop observing the login status updates
            AccountLoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable e) {
                // Ignore dismiss failures
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Notifications whose argument is not a UserModel are ignored. A valid user always
            // closes the dialog; an invalid one closes it only when autoDismiss is set in the
            // cached account config.
            if (arg instanceof UserModel) {
                UserModel user = ((UserModel) arg);
                if (user.isValid() || SdkFacade.getInstance().getCachedData().accountConfig.autoDismiss) {
                    dismiss();
                }
            }
        }
    }

    /**
     * Shows the intercept popup if it is enabled.
     */
    public static void showIntercept(final Activity activity) {
        ProviderConfig config = SdkFacade.getInstance().getCachedData();
        // Returns without fetching when intercept is disabled in the cached account config.
        if (!config.accountConfig.interceptEnabled) {
            return;
        }

        fetchIntercept(new ResultCallback4<InterceptInfo>() {
            @Override
            public void onResult(AlResult<InterceptInfo> interceptResult) {
                // Failed results are shown too; the builders then fall back to resource strings.
                new InterceptDialog(activity, interceptResult).show();
            }
        });
    }

    /**
     * Start login
     */
    private static void requestLogin(final Activity activity) {
        // The result is ignored; the dialog reacts through its observer registration instead.
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // Nothing to do here
            }
        });
    }

    private static void fetchIntercept(ResultCallback4<InterceptInfo> callback) {
        // The POST body is the common SDK parameters plus the current user's state and the popup
        // key.
        ChainedMap body = SdkFacade.getInstance().getCommonParams();
        body.put("state", SdkFacade.getInstance().getUser().state);
        body.put("key", "sdk_login_popup");

        HttpRequestBuilder.post().setUrl("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(body).executeAsync(InterceptInfo.class, callback);
    }
}
