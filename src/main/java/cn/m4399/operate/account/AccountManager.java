/*
 * Static entry points for account work: login, switching and binding accounts, reacting to quit
 * and status error codes, setting the server id and reading the user. The three login variants do
 * not log in at once. Each fetches the login labels through AccountLoginManager and hands the
 * result to a callback object, which may first show the agreement dialog before calling login,
 * switchUser or switchUserWithCallback. The TYPE constants pass unchanged into
 * AccountLoginManager.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

/**
 * Account operations.
 */
public class AccountManager {
    /**
     * The pattern must match the whole string, because String.matches has no partial matching; an
     * empty string fails it because + needs at least one digit.
     */
    private final static String SERVER_ID_PATTERN = "[0-9]+";

    /**
     * Login type codes that callers pass through to AccountLoginManager; InterceptPopup uses
     * TYPE_LOGIN.
     */
    public final static int TYPE_NORMAL = 1;
    public final static int TYPE_LOGIN = 10;
    public final static int TYPE_REGISTER = 20;
    public final static int TYPE_BIND = 21;
    public final static int TYPE_CHANGE = 22;
    public final static int TYPE_RESET = 23;
    public final static int TYPE_VERIFY = 25;

    /**
     * Error code reported to callbacks when login cannot continue.
     */
    public final static int ERROR_LOGIN_FAILED = 24;

    /**
     * Clear the user info cache.
     */
    public static void clearUser() {
        SdkFacade.getInstance().clearUser();
    }

    /**
     * Login with an account
     */
    public static void login(Activity activity, int type, ResultCallback4<UserModel> callback) {
        // LoginCallback receives the agreement fetch result and decides whether to show the
        // agreement dialog or go straight to AccountLoginManager.login.
        AccountLoginManager.getInstance().fetchLoginLabels(new LoginCallback(activity, type, callback));
    }

    /**
     * Change the existing account
     */
    public static void loginAlt(Activity activity, int type, ResultCallback4<UserModel> callback) {
        // The flow is the same as login, but LoginRetryCallback ends in switchUser.
        AccountLoginManager.getInstance().fetchLoginLabels(new LoginRetryCallback(activity, type, callback));
    }

    /**
     * Works like loginAlt but ends in switchUserWithCallback, which also receives
     * confirmAgreementCallback; failures before that point reach only callback.
     */
    public static void loginWithConfirm(Activity activity, int type, ResultCallback4<UserModel> callback,
                                        ResultCallback4<Void> confirmAgreementCallback) {
        AccountLoginManager.getInstance().fetchLoginLabels(new LoginConfirmCallback(activity, type, callback, confirmAgreementCallback));
    }

    /**
     * Bind the account by user specified account.
     */
    public static void bindUser(Activity activity, UserModel user, int type, ResultCallback4<UserModel> callback) {
        // Skips the label fetch and agreement step and hands the given model straight to
        // loginWithModel.
        AccountLoginManager.getInstance().loginWithModel(activity, user, type, callback);
    }

    public static void setFloatingVisible(boolean visible) {
        AccountUtils.logoutAndNotify(visible);
    }

    public static void hideFloating() {
        AccountUtils.logout();
    }

    public static void handleQuitError(final Activity activity, int code, final String message) {
        // Only codes 606 to 609 act; any other code returns with no effect. The work runs through
        // runOnUiThread, so the broadcast, floating change and toast run on the UI thread from
        // whatever thread calls this.
        boolean needQuit = code == 606 ||
                code == 607 ||
                code == 608 ||
                code == 609;
        if (needQuit) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CloseCenterHelper.sendCloseBroadcast(activity);

                    setFloatingVisible(false);

                    ToastUtils.show(message);
                }
            });
        }
    }

    /**
     * Handle load fatal error.
     */
    public static void handleStatusError(final Activity activity, int code, final String message, final JSONArray buttons) {
        // Status errors are ignored unless a user is logged in.
        if (SdkFacade.getInstance().isLoggedIn()) {
            // Code 104 first runs the 606 quit path with an empty toast, then shows a dialog
            // titled with the message. Its one button takes its label from the first buttons entry
            // and exits the app when tapped. Other codes go to handleQuitError.
            if (code == 104) {
                handleQuitError(activity, 606, "");

                // Notification dialog that exits the app when confirmed
                new ConfirmDialog(activity, new AbsDialog.DialogParams().title(message)
                        .negativeButton(buttons.optJSONObject(0).optString("name"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        AppUtils.exitApp(activity);
                                    }
                                })).show();
            } else {
                handleQuitError(activity, code, message);
            }
        }
    }

    /**
     * Set the server id
     */
    public static void setServerId(String serverId) {
        // For example "0012" is stored, but "0", "12a" and the eleven-digit "12345678901" show the
        // error toast. The toast is posted to the main looper, so callers may be on any thread.
        if ("0".equals(serverId) || !serverId.matches(SERVER_ID_PATTERN) || serverId.length() > 10) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(ResHelper.getStringId("m4399_ope_api_account_server_error"));
                }
            });
        } else {
            SdkFacade.getInstance().getUser().setServer(serverId);
        }
    }

    /**
     * Get the user info
     */
    public static User getUser() {
        return SdkFacade.getInstance().getUser().toUser();
    }
}
