/*
 * Routes the agreement fetch result for a confirmed account switch. A successful fetch shows
 * AgreementDialog wired to a PostConfirmCallback. A failed fetch with code 200 calls
 * switchUserWithCallback at once with both callbacks. Any other result reports ERROR_LOGIN_FAILED
 * to callback only, never to confirmCallback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class LoginConfirmCallback implements ResultCallback4<AgreementInfo> {
    final Activity activity;
    final int type;
    final ResultCallback4 callback;
    /**
     * Passed unchanged to switchUserWithCallback, here or later through PostConfirmCallback.
     */
    final ResultCallback4 confirmCallback;

    LoginConfirmCallback(Activity activity, int type, ResultCallback4 callback, ResultCallback4 confirmCallback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> agreementResult) {
        if (agreementResult.success()) {
            // Ask the user to accept the agreement first
            new AgreementDialog(activity, agreementResult.data(), new PostConfirmCallback(LoginConfirmCallback.this)).show();
        } else if (agreementResult.code() == 200) { // Continue login
            AccountLoginManager.getInstance().switchUserWithCallback(activity, type, callback, confirmCallback);
        } else { // Error
            callback.onResult(new AlResult<UserModel>(AccountManager.ERROR_LOGIN_FAILED, false, agreementResult.message()));
        }
    }
}
