package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The retry button of the game protocol's network error dialog: reloads the protocol once the
 * network answers.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final OperateConfig config;

    RetryClickListener(Activity activity, OperateConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NetworkChecker.check(new RetryCallback(this, dialog));
    }
}
