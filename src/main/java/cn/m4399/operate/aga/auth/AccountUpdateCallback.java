/*
 * Handles the result of the anti-fraud check started by UserInfoCallback. When
 * AccountResultChecks.isAuthFailed flags the result, it only shows the message. Otherwise it
 * broadcasts CloseDialog.closeAction, clears the session when isLoginOk holds, and stops
 * anti-fraud.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;

import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.anti.heartbeat.CloseDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;

class AccountUpdateCallback implements ResultCallback4<PopupConfigResponse> {
    final UserInfoCallback callback;

    AccountUpdateCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<PopupConfigResponse> result) {
        if (AccountResultChecks.isAuthFailed(result)) {
            ToastUtils.show(result.message());
            return;
        }

        // Broadcast to close the dialog
        Intent intent = new Intent(CloseDialog.closeAction);
        // The fragment may already be detached, since this chain starts from its onDestroy; in
        // that case no broadcast is sent.
        if (callback.fragment.getActivity() != null) {
            callback.fragment.getActivity().sendBroadcast(intent);
        }

        if (AccountResultChecks.isLoginOk(result)) {
            AccountResultChecks.clearSession();
        }

        SdkFacade.getInstance().getAntiFraud().stop();
    }
}
