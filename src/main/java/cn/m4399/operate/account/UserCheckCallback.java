/*
 * Acts on the protocol agreement answer during loginWithModel. Acceptance continues to
 * onOauthSuccess. Code 5 exits the app. Any other refusal reports init without a user, clears the
 * validated account and shows the intercept popup.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

class UserCheckCallback implements ResultCallback4<Void> {
    final OauthValidateCallback validateCallback;
    final OauthModel model;

    UserCheckCallback(OauthValidateCallback validateCallback, OauthModel oauthModel) {
        this.validateCallback = validateCallback;
        this.model = oauthModel;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            validateCallback.manager.onOauthSuccess(model);
        } else if (result.code() == 5) {
            AppUtils.exitApp(SdkFacade.getInstance().getActivity());
        } else {
            // Init is reported as not logged in before the account is cleared.
            SdkInitializer.finishInit(false, new User());
            // true removes the stored user so auto-login does not retry it, and a valid model also
            // triggers the server logout notice.
            AccountUtils.persistAccount(model.userModel, true);
            InterceptPopup.showIntercept(SdkFacade.getInstance().getActivity());
        }
    }
}
