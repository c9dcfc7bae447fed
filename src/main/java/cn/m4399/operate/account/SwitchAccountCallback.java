/*
 * Runs once login preparation reports back and starts the anti-fraud check for the new user.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

class SwitchAccountCallback implements ResultCallback4<Boolean> {
    final AccountLoginManager manager;
    final UserModel userModel;

    SwitchAccountCallback(AccountLoginManager manager, UserModel userModel) {
        this.manager = manager;
        this.userModel = userModel;
    }

    @Override
    public void onResult(AlResult<Boolean> result) {
        // The watch is resumed whatever preparation reported, and the check result goes to
        // SwitchResultCallback.
        SdkFacade.getInstance().getAntiFraud().setPaused(false);
        SdkFacade.getInstance().getAntiFraud().check(userModel, new SwitchResultCallback(this));
    }
}
