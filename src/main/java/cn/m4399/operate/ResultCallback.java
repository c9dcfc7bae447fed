/*
 * Receives the outcome of session.recharge from AppContext2.ensureReady. Code 0 continues to the
 * white-list query; any other code dismisses the dialog and ends the recharge with code 5 and the
 * given message.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

class ResultCallback implements OpeResultListener {
    final AppContext2 owner;
    final Activity activity;
    final ProgressDialog dialog;

    ResultCallback(AppContext2 owner, Activity activity, ProgressDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(int code, @Nullable String message) {
        if (code == 0) {
            // The dialog stays open on success; ReadyCallback, which reads owner, activity and
            // dialog from this object, dismisses it.
            owner.goodsDeliverer.queryWhiteList(new ReadyCallback(ResultCallback.this));
        } else {
            if (PackageChecker.isActivityAlive(activity)) {
                dialog.dismiss();
            }
            owner.notifyResult(new AlResult<Void>(5, false, message));
        }
    }
}
