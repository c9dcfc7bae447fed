/*
 * Finishes a Unicom login on the UI thread once the access-token result arrives. On success it
 * stores the token, builds signed parameters and has the api client exchange them for a game
 * login. On failure it reports the code and message to the listener. Either way it clears the
 * pre-login state and the pending callback, so the next attempt starts from scratch.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

class CallbackTask implements Runnable {

    private final AlResult result;
    private final LoginCallback loginCallback;

    CallbackTask(LoginCallback loginCallback, AlResult result) {
        this.loginCallback = loginCallback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.success()) {
            // result.data() carries the access token. buildParams reads this field for both the
            // "accessToken" value and the signature, so it must be set before buildParams is
            // called.
            loginCallback.cuLogin.accessToken = (String) result.data();
            ChainedMap params = new ChainedMap<String, String>();
            // The "action" entry is only added when new-number checking is on. Without it, the
            // request carries just the extra parameters and the signed fields.
            if (loginCallback.cuLogin.newerCheck) {
                params.chain("action", "confirm_login");
            }
            params.putAll(loginCallback.cuLogin.loginParams.getExtraParams());
            loginCallback.cuLogin.apiClient.exchangeTokenForLogin(loginCallback.cuLogin.apiUrl,
                    loginCallback.cuLogin.buildParams("", params),
                    loginCallback.listener, loginCallback.callback);
        } else {
            OneKeyLoginManager.notifyLoginFailed(loginCallback.listener, result.code(), result.message());
        }
        // Reset for next operation.
        loginCallback.cuLogin.preLogin.resetState();
        // Clearing this makes getLoginCallback return null until startLoginActivity creates a new
        // LoginCallback.
        loginCallback.cuLogin.loginCallback = null;
    }
}
