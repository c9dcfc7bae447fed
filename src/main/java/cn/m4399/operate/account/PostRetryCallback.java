/*
 * Handles the agreement dialog's answer for LoginRetryCallback. Agreement resumes switchUser with
 * the stored activity, type and callback. Code 5 quits through AppUtils.exitApp on the facade's
 * activity, and other failures give the caller ERROR_LOGIN_FAILED with the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class PostRetryCallback implements ResultCallback4<Void> {

    final LoginRetryCallback loginRetryCallback;

    PostRetryCallback(LoginRetryCallback loginRetryCallback) {
        this.loginRetryCallback = loginRetryCallback;
    }

    @Override
    public void onResult(AlResult<Void> agreeResult) {
        if (agreeResult.success()) {  // Agree and continue to login
            AccountLoginManager.getInstance().switchUser(loginRetryCallback.activity, loginRetryCallback.type, loginRetryCallback.callback);
        } else if (agreeResult.code() == 5) { // Quit game
            AppUtils.exitApp(SdkFacade.getInstance().getActivity());
        } else { // Error
            loginRetryCallback.callback.onResult(new AlResult<UserModel>(AccountManager.ERROR_LOGIN_FAILED, false, agreeResult.message()));
        }
    }
}
