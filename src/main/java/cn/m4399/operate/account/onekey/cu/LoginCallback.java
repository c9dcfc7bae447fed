/*
 * Receives the access-token result of a Unicom login attempt. It logs the result and hands it to a
 * CallbackTask on the activity's UI thread. The task reads this object's CuLogin, listener and
 * action callback, captured when startLoginActivity created it.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.AuthListener;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

/**
 * Callback for 3rd sdk login.
 */
class LoginCallback implements ResultCallback4<String> {

    final CuLogin cuLogin;
    final Activity activity;
    final AuthListener listener;
    final AccountActionCallback callback;

    LoginCallback(CuLogin cuLogin, Activity activity,
                  AuthListener listener, AccountActionCallback callback) {
        this.cuLogin = cuLogin;
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<String/*AccessToken*/> result) {
        Logger2.infoFormat("====== 3.3 Login-Cu callback: %s", result.success());
        Logger2.debugFormat("****** 3.3 Login-Cu callback: %s", result);
        // runOnUiThread runs the task at once if already on the UI thread; otherwise it posts the
        // task to the UI thread's queue.
        activity.runOnUiThread(new CallbackTask(this, result));
    }
}
