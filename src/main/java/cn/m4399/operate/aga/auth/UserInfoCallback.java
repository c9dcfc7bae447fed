/*
 * Receives the refreshed user after real-name verification. On success it runs the anti-fraud
 * check, with AccountUpdateCallback handling the outcome; on failure it only shows the message.
 */
package cn.m4399.operate.aga.auth;

import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;

class UserInfoCallback implements ResultCallback4<UserModel> {
    final ForeignFragment fragment;

    UserInfoCallback(ForeignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(AlResult<UserModel> result) {
        // This callback is passed on so AccountUpdateCallback can reach the fragment's activity.
        if (result.success()) {
            SdkFacade.getInstance().getAntiFraud().checkAndShow(
                    result.data(), false, true, new AccountUpdateCallback(this));
        } else {
            ToastUtils.show(result.message());
        }
    }
}
