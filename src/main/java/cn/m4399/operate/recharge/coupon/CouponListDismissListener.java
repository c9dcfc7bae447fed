/*
 * Runs when the coupon list dialog closes. It asks the selector page's web view to run
 * opeApi.onRefresh and then gives the refresh listener an OK result, skipping each step whose
 * target is null.
 */
package cn.m4399.operate.recharge.coupon;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;

class CouponListDismissListener implements DialogInterface.OnDismissListener {
    final CouponListRunnable runnable;

    CouponListDismissListener(CouponListRunnable runnable) {
        this.runnable = runnable;
    }

    public void onDismiss(DialogInterface dialog) {
        if (runnable.jsInterface.alWebView != null) {
            runnable.jsInterface.alWebView.callJsMethod("opeApi.onRefresh");
        }
        if (runnable.jsInterface.refreshListener != null) {
            runnable.jsInterface.refreshListener.onResult(AlResult.OK);
        }
    }
}
