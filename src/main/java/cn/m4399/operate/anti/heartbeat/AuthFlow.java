/*
 * Fetches auth page settings from the server and opens the matching dialog. showGuestAuth simply
 * shows a GuestAuthDialog that can be closed. showAuthOrVerify reads the response type and either
 * swaps the AgaDialog for a ManualCheckDialog or lays a GuestAuthDialog over it. In both cases the
 * account button leads to loginThenContinue, which reports to the caller's listener only after a
 * successful login. Each dialog registers a pending callback on SdkFacade so it can be closed from
 * outside, and clears that callback on dismiss. requestAuthResult posts a second query and passes
 * its result on unchanged.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.AuthResultResponse;
import cn.m4399.operate.CheckDialogInfo;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * Authentication flows.
 *
 * <li>1. {@link #showGuestAuth(Activity)}
 * <li>2. {@link #showAuthOrVerify(Activity, AgaDialog, ResultCallback4)}
 * <li>•-> {@link #showAltDialog(Activity, AgaDialog, AlResult, ResultCallback4)}
 * <li>•-> {@link #showAuthDialog(Activity, AgaDialog, AlResult, ResultCallback4)}
 *
 */
public class AuthFlow {

    /**
     * Failures are already toasted in requestAuthInfo, so nothing happens here on a failed result.
     * No account listener or result callback is set, so the account view gets no click handler.
     */
    public static void showGuestAuth(final Activity activity) {
        requestAuthInfo(new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> response) {
                if (response.success()) {
                    PageConfig authPage = new PageConfig();
                    authPage.parse(response.data().getJson());
                    final GuestAuthDialog dialog = new GuestAuthDialog(activity, authPage);
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    public static void showAuthOrVerify(final Activity activity, final AgaDialog agaDialog, final ResultCallback4<Void> resultListener) {
        requestAuthInfo(new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> response) {
                if (response.success()) {
                    // A type of 4 selects the manual check dialog. The AgaDialog is dismissed
                    // first so that only one dialog is on screen, and the cancel listener in
                    // showAltDialog shows it again. Any other type, including a missing one
                    // (optInt gives 0), keeps the AgaDialog open under the auth dialog.
                    if (4 == response.data().getJson().optInt("type")) {
                        agaDialog.dismiss();
                        showAltDialog(activity, agaDialog, response, resultListener);
                    } else {
                        showAuthDialog(activity, agaDialog, response, resultListener);
                    }
                }
            }
        });
    }

    private static void showAltDialog(final Activity activity, final AgaDialog agaDialog, final AlResult<ApiResponse> response, final ResultCallback4<Void> resultListener) {
        CheckDialogInfo checkDialogInfo = new CheckDialogInfo();
        checkDialogInfo.parse(response.data().getJson());
        final ManualCheckDialog manualDialog = new ManualCheckDialog(activity, checkDialogInfo);
        manualDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls cancel() rather than dismiss() so that the cancel listener below runs
                // and brings the AgaDialog back. The dismiss() that follows a successful login
                // does not run that listener, so the AgaDialog stays closed.
                manualDialog.cancel();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginThenContinue(activity, manualDialog, resultListener);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // show() can throw, for example when the activity has finished, so any
                    // exception is only printed.
                    agaDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Lets the SDK close the dialog from outside while it is shown.
        SdkFacade.getInstance().setPendingCallback(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> response) {
                manualDialog.dismiss();
            }
        });
        manualDialog.show();
        // This listener is set after show(). On dismiss it clears the pending callback so
        // SdkFacade stops pointing at a closed dialog.
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkFacade.getInstance().setPendingCallback(null);
            }
        });
    }

    private static void showAuthDialog(final Activity activity, final AgaDialog agaDialog, final AlResult<ApiResponse> response, final ResultCallback4<Void> resultListener) {
        PageConfig authPage = new PageConfig();
        authPage.parse(response.data().getJson());
        final GuestAuthDialog authDialog = new GuestAuthDialog(activity, authPage);
        // Close dismisses only the auth dialog and leaves the AgaDialog open. The result callback,
        // which runs after a successful name check, closes both.
        authDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authDialog.dismiss();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginThenContinue(activity, authDialog, resultListener);
            }
        }).setResultCallback(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> response) {
                authDialog.dismiss();
                agaDialog.dismiss();
            }
        });
        // Lets the SDK close the dialogs from outside while they are shown.
        SdkFacade.getInstance().setPendingCallback(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> response) {
                authDialog.dismiss();
                agaDialog.dismiss();
            }
        });
        // All listeners and the result callback must be set before show(), because GuestAuthDialog
        // reads them in onCreate, which runs on the first show.
        authDialog.show();
        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkFacade.getInstance().setPendingCallback(null);
            }
        });
    }

    /**
     * Adds the user's state and a fixed key to the common parameters and posts them. Only a result
     * with code 200 reaches responseCallback; any other code is shown as a toast and the caller is
     * never called back.
     */
    private static void requestAuthInfo(final ResultCallback4<ApiResponse> responseCallback) {
        ChainedMap map = SdkFacade.getInstance().getCommonParams();
        map.put("state", SdkFacade.getInstance().getUser().state);
        map.put("key", "sdk_smrz_window_v2");
        HttpRequestBuilder.post().setUrl("https://api.sdk-vendor.example/openapiv2/label-index.html")
                .addBodyParams(map).executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> response) {
                if (response.code() == 200) {
                    responseCallback.onResult(response);
                } else {
                    ToastUtils.show(response.message());
                }
            }
        });
    }

    /**
     * Starts the alternate login. On success it dismisses the given dialog without cancelling it,
     * so no cancel listener runs, and then reports OK to resultListener if one was given. On
     * failure the message is toasted and the dialog stays open for another try.
     */
    private static void loginThenContinue(Activity activity, final DialogInterface dialog, final ResultCallback4<Void> resultListener) {
        AccountManager.loginAlt(activity, 21, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> response) {
                if (response.success()) {
                    dialog.dismiss();
                    if (null != resultListener) {
                        resultListener.onResult(AlResult.OK);
                    }
                } else {
                    ToastUtils.show(response.message());
                }
            }
        });
    }

    /**
     * Posts the same request as requestAuthInfo with a different key, but every result goes
     * straight to the callback whatever its code, with no toast here.
     */
    static void requestAuthResult(final ResultCallback4<AuthResultResponse> callback) {
        ChainedMap map = SdkFacade.getInstance().getCommonParams();
        map.put("state", SdkFacade.getInstance().getUser().state);
        map.put("key", "sdk_smrz_window_ok");
        HttpRequestBuilder.post().setUrl("https://api.sdk-vendor.example/openapiv2/label-index.html")
                .addBodyParams(map).executeAsync(AuthResultResponse.class, new ResultCallback4<AuthResultResponse>() {
            @Override
            public void onResult(AlResult<AuthResultResponse> response) {
                callback.onResult(response);
            }
        });
    }
}
