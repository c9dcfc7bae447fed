/*
 * Handles the agreement dialog's answer for LoginConfirmCallback. Agreement resumes
 * switchUserWithCallback with both stored callbacks, and code 5 from the kill_process button exits
 * the app. Any other answer, such as code 1 from cancel, is reported to callback as
 * ERROR_LOGIN_FAILED.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class PostConfirmCallback implements ResultCallback4<Void> {
    final LoginConfirmCallback loginConfirmCallback;

    PostConfirmCallback(LoginConfirmCallback loginConfirmCallback) {
        this.loginConfirmCallback = loginConfirmCallback;
    }

    @Override
    public void onResult(AlResult<Void> agreementResult) {
        if (agreementResult.success()) {  // Agree and continue to login
            AccountLoginManager.getInstance().switchUserWithCallback(loginConfirmCallback.activity, loginConfirmCallback.type, loginConfirmCallback.callback, loginConfirmCallback.confirmCallback);
        } else if (agreementResult.code() == 5) { // Quit game
            AppUtils.exitApp(SdkFacade.getInstance().getActivity());
        } else { // Error
            loginConfirmCallback.callback.onResult(new AlResult<UserModel>(AccountManager.ERROR_LOGIN_FAILED, false, agreementResult.message()));
        }
    }
}
