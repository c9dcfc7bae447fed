/*
 * Turns the agreement dialog's answer into the next step for LoginCallback. Agreement resumes
 * AccountLoginManager.login with the stored activity, type and callback. Code 5 exits the app, and
 * any other answer becomes ERROR_LOGIN_FAILED.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class PostAgreeCallback implements ResultCallback4<Void> {

    final LoginCallback loginCallback;

    PostAgreeCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onResult(AlResult<Void> agreeResult) {
        if (agreeResult.success()) {  // Agree and continue to login
            AccountLoginManager.getInstance().login(loginCallback.activity, loginCallback.type, loginCallback.callback);
        } else if (agreeResult.code() == 5) { // Quit game
            // Exits through the facade's current activity, not the stored one.
            AppUtils.exitApp(SdkFacade.getInstance().getActivity());
        } else { // Error
            loginCallback.callback.onResult(new AlResult<UserModel>(AccountManager.ERROR_LOGIN_FAILED, false, agreeResult.message()));
        }
    }
}
