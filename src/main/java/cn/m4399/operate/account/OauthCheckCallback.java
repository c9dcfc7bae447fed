/*
 * Receives the third-party login switch check that checkBindState starts and holds the activity,
 * dialog, OAuth model, API and OneKeyLogin for the callbacks after it. When the check passes, it
 * fetches a one-key token titled with the manager's titleResId, and BindSuccessCallback continues.
 * When the check fails, it falls back to web login with the model's main and backup URLs.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class OauthCheckCallback implements ResultCallback4<Void> {
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final WebOauthApi api;
    final AccountLoginManager manager;
    final OneKeyLogin oneKey;

    OauthCheckCallback(AccountLoginManager manager, OneKeyLogin oneKeyLogin, Activity activity,
                       Dialog dialog, OauthModel model, WebOauthApi api) {
        this.manager = manager;
        this.oneKey = oneKeyLogin;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.api = api;
    }

    /**
     * Builds a listener for each quick-login link; each one reuses this callback's manager and
     * activity.
     */
    View.OnClickListener clickListener(String link) {
        return new DialogClickListener(this, link);
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            // The dialog stays up here and BindSuccessCallback dismisses it.
            oneKey.fetchOnekeyToken(new BindSuccessCallback(this), manager.titleResId);
        } else {
            // 检查失败时改走网页登录。
            manager.retryWebLogin(activity, dialog, model.webMainUrl, model.webBackupUrl, api);
        }
    }
}
