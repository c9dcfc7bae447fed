/*
 * Opens web login at a quick-login label's URL, then closes the screen that was clicked.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class DialogClickListener implements View.OnClickListener {
    final OauthCheckCallback checkCallback;
    final String url;

    DialogClickListener(OauthCheckCallback checkCallback, String url) {
        this.checkCallback = checkCallback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        checkCallback.manager.openWebLogin(checkCallback.activity, url);
        // The current activity is finished only when the view's context is an Activity; otherwise
        // the screen stays open under the web login.
        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
