/*
 * Holds back only network errors; any other result, including failures of other kinds, hides the
 * dialog if it is visible and is passed to the responder. The retry choice is the dialog's
 * negative button, which calls the given RetryAction.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.Responder;
import cn.m4399.operate.ResponderCallback;
import cn.m4399.operate.RetryAction;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Handle network errors by showing a dialog that offers a retry; a toast is shown
 * if the dialog is already visible.
 *
 * @param <T> the data type of the result
 */
public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog implements ResponderCallback<T> {

    public AlResultHandlerNetworkErrorRetry(@NonNull Activity activity,
                                            @NonNull final RetryAction retryAction) {
        super(activity, new AbsDialog.DialogParams().negativeButton(
                ResHelper.getStringId("m4399_action_retry"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryAction.retry();
                    }
                }));
    }

    @Override
    public void onResult(@NonNull AlResult<T> result, @NonNull Responder<T> responder) {
        if (result.isNetworkError()) {
            // A repeated network error while the dialog is still open shows a toast instead of
            // opening the dialog again.
            if (isShowing()) {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            // Non-network failures reach the responder too, so it must handle failed results
            // itself.
            responder.proceed(result);
        }
    }
}
