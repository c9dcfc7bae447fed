/*
 * When confirm is tapped, opens a full-screen bind-phone dialog for the coupon dialog's owner
 * activity and bind source, with a dismiss listener that may then close the coupon dialog.
 */
package cn.m4399.operate.extension.index;

import android.view.View;

import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;

class ConfirmClickListener implements View.OnClickListener {

    final CouponVerifyDialog dialog;

    ConfirmClickListener(CouponVerifyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // 防止重复点击
        if (System.currentTimeMillis() - dialog.lastClickTime < 2000) {
            return;
        }
        // Stamped before the bind-phone dialog is built, so taps within 2000 ms of this one return
        // early; lastClickTime starts at 0, so the first tap always passes.
        dialog.lastClickTime = System.currentTimeMillis();

        BindPhoneFullScreenDialog bindDialog = new BindPhoneFullScreenDialog(dialog.getOwnerActivity(), dialog.bindSource);
        bindDialog.setOnDismissListener(new BindPhoneDismissListener(this, bindDialog));

        bindDialog.show();
    }
}
