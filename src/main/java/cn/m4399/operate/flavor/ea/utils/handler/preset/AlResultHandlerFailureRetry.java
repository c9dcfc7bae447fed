/*
 * Acts as a responder callback that shows a non-cancelable confirm dialog when a result fails. Its
 * negative button is labelled retry and calls the given RetryAction. A successful result hides the
 * dialog if it is open and passes the result on to the responder.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.Responder;
import cn.m4399.operate.ResponderCallback;
import cn.m4399.operate.RetryAction;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Handle a failed result by showing a dialog that offers a retry.
 *
 * @param <T> the data type of the result
 */
public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements ResponderCallback<T> {

    public AlResultHandlerFailureRetry(@NonNull Activity activity, @NonNull final RetryAction retryAction) {
        super(activity, new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .message(ResHelper.getStringId("m4399_ea_al_result_handler_failure_dialog_title"))
                .cancelable(false)
                .negativeButton(ResHelper.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryAction.retry();
                    }
                }), ResHelper.getStringId("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    @Override
    public void onResult(@NonNull AlResult<T> result, @NonNull Responder<T> responder) {
        // A failed result is never passed to the responder; it waits for a retry to produce a new
        // result.
        if (!result.success()) {
            show();
        } else {
            // Guards dismiss() so a success with no dialog open goes straight to the responder.
            if (isShowing()) {
                dismiss();
            }
            responder.proceed(result);
        }
    }
}
