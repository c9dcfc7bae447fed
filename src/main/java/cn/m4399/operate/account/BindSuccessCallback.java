/*
 * Handles the quick-login labels fetched by OneKeyLogin. On success it opens the quick-login
 * screen, whose two links each fall back to web login at their URL. On failure it reports code 26
 * through onOauthResult. In both cases the progress dialog is dismissed afterwards.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class BindSuccessCallback implements ResultCallback4<QuickLoginHelper.QuickLoginLabels> {
    final OauthCheckCallback checkCallback;

    BindSuccessCallback(OauthCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onResult(AlResult<QuickLoginHelper.QuickLoginLabels> result) {
        if (result.success()) {
            QuickLoginHelper.QuickLoginLabels label = result.data();
            checkCallback.oneKey.startQuickLogin(checkCallback.activity,
                    checkCallback.clickListener(label.urlLeft),
                    checkCallback.clickListener(label.urlRight));
        } else {
            // With no OauthModel, onOauthResult delivers an empty UserModel, and deliverResult
            // passes 26 through as the state.
            checkCallback.manager.onOauthResult(
                    new AlResult<OauthModel>(26, false, result.message()));
        }
        checkCallback.manager.dismissDialog(checkCallback.activity, checkCallback.dialog);
    }
}
