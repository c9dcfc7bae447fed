/*
 * After phone binding, continues to the pay-readiness agreement, where UserSwitchCallback finishes
 * the login.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class PhoneBindCallback implements ResultCallback4<Void> {
    final AccountLoginManager manager;

    PhoneBindCallback(AccountLoginManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Stops unless the result succeeded with code exactly 0, so neither the agreement nor the
        // final delivery runs.
        if (!result.success() || result.code() != 0) {
            return;
        }
        manager.showAgreement(new UserSwitchCallback(this));
    }
}
