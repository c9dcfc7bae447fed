/*
 * Ends account sessions on the client and notifies the server. persistAccount tells the server
 * about a valid user's logout, clears the session, can clear the stored user, and empties the
 * cached cloud extension. logout applies it to the current user, and logoutAndNotify performs a
 * full logout that also resets init state, stops the anti-fraud watch, informs the global listener
 * and shows the intercept popup.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class AccountUtils{
    /**
     * Both server notifications post to this endpoint without waiting for a reply.
     */
    private static final String OAUTH_OUT_URL = "https://m.sdkapi.example/openapiv2/oauth-out.html";

    /**
     * The server is notified only for a valid user, but the session and cloud extension are
     * cleared either way. deleteAutoLogin true also removes the stored user; onOauthResult and the
     * switch path pass false to keep it.
     */
    static void persistAccount(UserModel user, boolean deleteAutoLogin) {

        if (user.isValid()) {
            notifyOauthOut(user);
        }
        if (SdkFacade.getInstance().getSession() != null) {
            SdkFacade.getInstance().getSession().clear();
        }

        if (deleteAutoLogin) {
            AccountManager.clearUser();
        }
        Prefs.putString("key_cloud_ext", "");
    }

    static void logout() {
        persistAccount(SdkFacade.getInstance().getUser(), true);
        // false is passed to the listener, where logoutAndNotify lets the caller choose.
        OperateCenter.getInstance().getOnInitGlobalListener().onUserAccountLogout(false);
    }

    /**
     * Unlike persistAccount, it posts the common parameters rather than uid-keyed ones, and it
     * always clears the stored user, even when the current user is invalid.
     */
    static void logoutAndNotify(boolean isCallback) {
        UserModel user = SdkFacade.getInstance().getUser();
        if (user.isValid()) {
            if (SdkFacade.getInstance().getSession() != null) {
                SdkFacade.getInstance().getSession().clear();
            }
            ChainedMap data = SdkFacade.getInstance().getCommonParams();
            data.put("state", user.state);
            HttpRequestBuilder.post()
                    .setUrl(OAUTH_OUT_URL)
                    .addBodyParams(data)
                    .sendAndForget();
        }
        AccountManager.clearUser();
        // Reports init as finished without a user, so the host sees a logged-out state.
        SdkInitializer.finishInit(false, new User());
        SdkFacade.getInstance().getAntiFraud().stopWatch();

        OperateCenter.OnInitGlobalListener initGlobalListener =
                OperateCenter.getInstance().getOnInitGlobalListener();
        if (initGlobalListener != null) {
            initGlobalListener.onUserAccountLogout(isCallback);
        }
        // After logout the intercept popup is shown on the SDK's current activity.
        InterceptPopup.showIntercept(SdkFacade.getInstance().getActivity());
    }

    // 通知登录服务器用户已登出
    private static void notifyOauthOut(UserModel user) {
        // Parameters are built for the given user's uid, so the notice can target a user other
        // than the current one, such as previousUser.
        ChainedMap data = SdkFacade.getInstance().getParams(user.uid);
        data.put("state", user.state);
        HttpRequestBuilder.post()
                .setUrl(OAUTH_OUT_URL)
                .addBodyParams(data)
                .sendAndForget();
    }
}
