/*
 * Starts the authentication flow for the current player. authenticate returns 53 at once when that
 * player's state was skipped before. Otherwise it shows a progress dialog, posts the common
 * parameters plus that state to AUTH_URL, and parses the reply as AuthConfig. handleConfig then
 * returns 50 for a passed status, opens the dialog when a main button exists, or returns 57. A 54
 * from the dialog, when the main button is not a close button, restarts the whole request.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashSet;

public class AuthLauncher {

    private final static String AUTH_URL = "https://m.sdk-api.example/openapiv2/flex-index.html";

    // 记录已跳过认证的 UserModel::state，用来判断此次认证是否已经跳过
    final static HashSet<String> usedStates = new HashSet<>();

    /**
     * The dialog listener wraps the caller's listener, so whichever path runs, the caller gets the
     * final code.
     */
    private void handleConfig(@NonNull Activity context, @NonNull final AuthConfig config, final OpeResultListener listener) {
        // 已认证成功，直接返回
        if (config.status == 50) {
            sendResult(listener, 50,
                    ResHelper.getStringId("m4399_ope_auth_logic_passed"));
            return;
        }

        if (config.mainButton != null) {
            AuthDialogFactory.createAuthDialog(context, config, new OpeResultListener() {
                @Override
                public void onResult(int result, @Nullable String message) {
                    Logger2.debugFormat("///===/// Authentication: %d, %s", result, message);
                    // Example: with a "close" main button, 54 is passed straight on. With a
                    // linking main button, 54 calls authenticate again, which fetches a fresh
                    // config and may show a new dialog.
                    if (result == 54) {
                        // 根据主按钮类型判断是否重新认证
                        if (config.mainButton.isClose()) {
                            listener.onResult(result, message);
                        } else {
                            authenticate(context, listener);
                        }
                    } else {
                        listener.onResult(result, message);
                    }
                }
            }).show();
        } else {
            sendResult(listener, 57,
                    ResHelper.getStringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    /**
     * The listener must not be null, because it is called without a check.
     */
    private void sendResult(OpeResultListener listener, int code, int msgId) {
        listener.onResult(code, ResHelper.getString(msgId));
    }

    public void authenticate(@NonNull final Activity context, final OpeResultListener listener) {
        // 已跳过的认证方案，直接返回
        String state = SdkFacade.getInstance().getUser().state;
        if (usedStates.contains(state)) {
            sendResult(listener, 53,
                    ResHelper.getStringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog progress = ProgressDialog.show(context, ResHelper.getStringId("m4399_ope_loading"));
        HttpRequestBuilder.post()
                .setUrl(AUTH_URL)
                .addBodyParams(SdkFacade.getInstance().getCommonParams()
                        .chain("state", SdkFacade.getInstance().getUser().state))
                .executeAsync(AuthConfig.class, new ResultCallback4<AuthConfig>() {
                    @Override
                    public void onResult(AlResult<AuthConfig> action) {
                        // The progress dialog is dismissed first in both branches, before any
                        // result or new dialog.
                        progress.dismiss();
                        if (action.success()) {
                            handleConfig(context, action.data(), listener);
                        } else {
                            // A failed request reports 57 with the request's own message.
                            listener.onResult(57, action.message());
                        }
                    }
                });
    }
}
