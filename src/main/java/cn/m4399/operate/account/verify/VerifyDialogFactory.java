/*
 * Chooses and shows the verification dialog for a VerifyModel. Types 2, 3 and 4 build dialogs from
 * the payload, and type 5 reports code 104 with the model's message before showing a confirm
 * dialog whose button exits the app or closes the popup. Any other type falls back to
 * PhoneVerifyDialog with the given phone. Exceptions thrown by show() are printed and swallowed.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogFactory {
    /**
     * Uses the SDK's current activity, not the host passed to show, both for the dialog and for
     * exiting.
     */
    private Dialog buildActionDialog(final VerifyModel action) {
        Activity host = SdkFacade.getInstance().getActivity();
        ConfirmDialog dialog =
                new ConfirmDialog(
                        host,
                        new AbsDialog.DialogParams()
                                .title(action.title)
                                .negativeButton(
                                        action.buttonText,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // With "kill_process" the button calls destroy on
                                                // the anti-fraud component and then exits the app,
                                                // while "exit_popup" only closes the dialog. Any
                                                // other value leaves the dialog open.
                                                if (action.buttonAction.equals("kill_process")) {
                                                    dialog.dismiss();
                                                    SdkFacade.getInstance().getAntiFraud().destroy();
                                                    AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                                                } else if (action.buttonAction.equals("exit_popup")) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        }));
        return dialog;
    }

    public void show(
            Activity host,
            final VerifyModel action,
            String phone,
            ResultCallback4<RetValue> callback) {
        Dialog dialog;

        switch (action.type) {
            case 2:
                dialog = new BlockVerifyDialog(host, action.payload, callback);
                break;
            case 3:
                dialog = new ClickVerifyDialog(host, action.payload, callback);
                break;
            case 4:
                dialog = new SmVerifyDialog(host, action.payload, action.extra, callback);
                break;
            case 5:
                // The callback receives the failure before the dialog is shown, so the caller does
                // not wait on the user's choice.
                AlResult<RetValue> result = new AlResult<>(104, false, action.message);
                callback.onResult(result);
                dialog = buildActionDialog(action);
                break;
            default:
                dialog = new PhoneVerifyDialog(host, phone, callback);
                break;
        }

        // An exception from show() is only printed, and no result is reported for it.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
