/*
 * Acts on the anti-fraud check result. An auth failure shows its message as a toast. A login or
 * registration result runs onLoginComplete when no user is attached and then calls any
 * switchCallback. A verify-needed result calls switchCallback only.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;

class SwitchResultCallback implements ResultCallback4<PopupConfigResponse> {
    final SwitchAccountCallback switchAccount;

    SwitchResultCallback(SwitchAccountCallback switchAccount) {
        this.switchAccount = switchAccount;
    }

    @Override
    public void onResult(AlResult<PopupConfigResponse> result) {
        if (AccountResultChecks.isAuthFailed(result)) {
            ToastUtils.show(result.message());
        } else if (AccountResultChecks.isLoginOrRegistered(result)) {
            // onLoginComplete runs only when the result carries no user.
            if (!AccountResultChecks.hasUser(result)) {
                switchAccount.manager.onLoginComplete();
            }
            if (switchAccount.manager.switchCallback != null) {
                switchAccount.manager.switchCallback.onResult(AlResult.OK);
            }
        } else if (switchAccount.manager.switchCallback != null &&
                AccountResultChecks.isNeedVerify(result)) {
            switchAccount.manager.switchCallback.onResult(AlResult.OK);
        }
    }
}
