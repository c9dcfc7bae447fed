/*
 * Routes the agreement fetch result for a plain login. A successful fetch shows AgreementDialog
 * with a PostAgreeCallback that holds this instance. A failed fetch with code 200 logs in directly
 * through AccountLoginManager.login, and any other result reports ERROR_LOGIN_FAILED with the
 * fetch message.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class LoginCallback implements ResultCallback4<AgreementInfo> {
    /**
     * PostAgreeCallback reads these fields to resume the login after the dialog.
     */
    final Activity activity;
    final int type;
    final ResultCallback4 callback;

    LoginCallback(Activity activity, int type, ResultCallback4 callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> agreementResult) {
        if (agreementResult.success()) {
            // Ask the user to accept the agreement first
            new AgreementDialog(activity, agreementResult.data(), new PostAgreeCallback(LoginCallback.this)).show();
        } else if (agreementResult.code() == 200) { // Continue login
            AccountLoginManager.getInstance().login(activity, type, callback);
        } else { // Error
            callback.onResult(new AlResult<UserModel>(AccountManager.ERROR_LOGIN_FAILED, false, agreementResult.message()));
        }
    }
}
