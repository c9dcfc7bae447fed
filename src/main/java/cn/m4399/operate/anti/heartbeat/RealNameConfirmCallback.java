/*
 * Handles the auth-result lookup that RealNameAuth starts for an under-18 ID, keeping the original
 * request in its fields so the listeners it creates can replay it. On success it shows a confirm
 * dialog worded by the response and hides the guest auth dialog. Confirming resubmits through
 * ConfirmClickListener; cancelling brings the guest dialog back through ConfirmCancelListener. On
 * failure it submits directly, without an owner dialog.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AuthResultResponse;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameConfirmCallback implements ResultCallback4<AuthResultResponse> {
    final Activity activity;
    final String realName;
    final String idCard;
    final GuestAuthDialog guestAuthDialog;
    final ResultCallback4 resultCallback;

    RealNameConfirmCallback(Activity activity, String realName, String idCard, GuestAuthDialog guestAuthDialog, ResultCallback4 resultCallback) {
        this.activity = activity;
        this.realName = realName;
        this.idCard = idCard;
        this.guestAuthDialog = guestAuthDialog;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(final AlResult<AuthResultResponse> result) {
        // The confirm flag was cleared before this lookup, so the direct submit in the failure
        // branch cannot start another lookup.
        if (result.success()) {
            final AuthResultResponse idcard = result.data();
            final AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                    .positiveButton(idcard.getConfirmButton().getText(), new ConfirmClickListener(this))
                    .negativeButton(idcard.getCancelButton().getText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses cancel rather than dismiss, so the cancel listener set below
                            // runs and the guest dialog returns.
                            dialog.cancel();
                        }
                    });

            final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity, params,
                    idcard.getTitle(), idcard.getContent());
            // Right after showing, the guest dialog is hidden rather than dismissed, so
            // ConfirmCancelListener or a failed submit can show it again.
            confirmDialog.setOnCancelListener(new ConfirmCancelListener(this));
            confirmDialog.show();

            // Hide, maybe show again when user cancel this dialog.
            guestAuthDialog.hide();
        } else {
            // Submit without the confirm dialog.
            RealNameAuth.checkRealName(activity, realName, idCard, guestAuthDialog, null,
                    resultCallback);
        }
    }
}
