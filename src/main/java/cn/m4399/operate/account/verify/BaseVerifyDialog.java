/*
 * Shared base for the verification dialogs. The constructor forces full width and a fixed theme
 * onto the caller's params. initViews adds notch handling and a navigation bar whose back action
 * closes the dialog and reports a cancelled result. Subclasses call super.initViews() before
 * binding their own views, and they report success through the protected callback.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseVerifyDialog extends AbsDialog {
    /**
     * Receives the outcome of the dialog; the back action sends code 3 with success false and the
     * cancelled string id.
     */
    protected final ResultCallback4<RetValue> callback;

    public BaseVerifyDialog(
            @NonNull Activity host, DialogParams params, ResultCallback4<RetValue> callback) {
        // width(-1) is applied to the passed params before the superclass receives them, so any
        // width the caller set is overwritten.
        super(host, params.width(-1).theme(16973834));

        this.callback = callback;
        setOwnerActivity(host);
    }

    @Override
    protected void initViews() {
        NotchCompat.applyToDialog(this);
        new NavigationBar(findViewById(ResHelper.getViewId("m4399_ope_fragment_container")))
                .setTitle(Integer.valueOf(ResHelper.getStringId("m4399_ope_verify_dialog_title")))
                .setReturnListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Qualified super.dismiss() skips any dismiss override in this
                                // class or a subclass, then the cancel is reported.
                                BaseVerifyDialog.super.dismiss();
                                callback.onResult(
                                        new AlResult<RetValue>(
                                                3, false, ResHelper.getStringId("m4399_ope_verify_cancelled")));
                            }
                        });
    }

    @Override
    protected void initData() {
    }
}
