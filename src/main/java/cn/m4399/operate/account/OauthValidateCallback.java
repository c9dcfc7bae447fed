/*
 * Handles the OAuth validation that loginWithModel requests. A valid user goes on to the protocol
 * agreement, with UserCheckCallback acting on the answer. A missing or invalid user ends the
 * current session and delivers an empty user.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class OauthValidateCallback implements ResultCallback4<OauthModel> {
    final Activity activity;
    final AccountLoginManager manager;

    OauthValidateCallback(AccountLoginManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<OauthModel> result) {
        OauthModel oauthModel = result.data();

        if (oauthModel != null && oauthModel.userModel.isValid()) {
            ProtocolAgreement.showAgreement(activity, new UserCheckCallback(this, oauthModel));
        } else {
            // Passes true, so the stored user is also removed and will not be used for auto-login
            // again.
            AccountUtils.persistAccount(SdkFacade.getInstance().getUser(), true);
            manager.deliverResult(new AlResult<>(result, new UserModel()));
        }
    }
}
