/*
 * Handles the reply to the pay request sent by AppContext2.startRecharge and picks the next step
 * from its code. It can continue to ensureReady, forward the order through CloudPayHandler, show a
 * retry or popup dialog, or end the recharge through notifyResult.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

class OrderCallback implements ResultCallback4<ApiResponse> {
    final AppContext2 owner;
    final Activity activity;
    final ProgressDialog dialog;
    final OperateCenter.OnRechargeFinishedListener listener;
    final Order order;

    OrderCallback(AppContext2 owner, Activity activity, ProgressDialog dialog, OperateCenter.OnRechargeFinishedListener listener, Order order) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
        this.listener = listener;
        this.order = order;
    }

    // Recharge callback
    @Override
    public void onResult(AlResult<ApiResponse> alResult) {
        // In cloud configuration the reply is not inspected, and the flow always continues with
        // ensureReady.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            owner.ensureReady(activity, dialog);
        } else {
            int code = alResult.code();
            if (code == 200) {
                // A 200 whose body passes isResponseOk is forwarded through CloudPayHandler
                // instead of the channel flow; other 200 replies go on to ensureReady.
                if (owner.isResponseOk(alResult.data().getJson())) {
                    dialog.dismiss();
                    CloudPayHandler cph = new CloudPayHandler(listener);
                    cph.forwardRecharge(order);
                } else {
                    owner.ensureReady(activity, dialog);
                }
            } else if (code == 11320 || code == 11321) {
                // Codes 11320 and 11321 show the dialog described by the reply, with
                // PayRetryCallback carrying this callback and the code.
                dialog.dismiss();
                FvActionHandler fvHandler = new FvActionHandler();
                fvHandler.showFvFromJson(activity, alResult.data().getJson(),
                        new PayRetryCallback(OrderCallback.this, code));


            } else if (code == 11323) {
                // Code 11323 shows a popup whose failed result FailureCallback turns into
                // notifyResult with this code.
                dialog.dismiss();
                FvActionHandler fvHandler = new FvActionHandler();
                fvHandler.showPopupFromJson(activity, alResult.data().getJson(),
                        new FailureCallback(OrderCallback.this, code, alResult));
            } else {
                // * Any other errors, just terminate recharge flow and
                // * notify user with the error with code and message.
                dialog.dismiss();
                // handleQuitError receives the code and message before the listener is told.
                AccountManager.handleQuitError(activity, code, alResult.message());

                // Code 58 is reported as success.
                owner.notifyResult(new AlResult<Void>(code, code == 58, alResult.message()));
            }
        }
    }

}
