/*
 * Web dialog that shows a maintenance page and links the page to native code through a
 * DialogJsInterface named "opeNativeApi". The dialog can be cancelled only when the close button
 * is enabled, and the close icon shows only then. The owner activity is set in the constructor
 * because the interface uses it to run window changes on the UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

class MaintainDialog extends HtmlDialog {
    private final boolean showCloseButton;

    MaintainDialog(@NonNull final Activity activity, String url, String title, boolean showCloseButton) {
        super(activity, url, 2, new AbsDialog.DialogParams()
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .layout(ResHelper.getLayoutId("m4399_ope_maintain_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .title(title)
                .cancelable(showCloseButton));

        this.showCloseButton = showCloseButton;

        // DialogJsInterface calls getOwnerActivity().runOnUiThread, so the owner must be set
        // before any page script runs.
        this.setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The bridge gets an empty url and a callback that ignores every result.
        super.webView.addJsInterface(new DialogJsInterface(this, this.getOwnerActivity(), super.webView, this, "",
                new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                    }
                }), "opeNativeApi");

        if (showCloseButton) {
            // Close icon is shown only for a dismissible dialog, which matches cancelable above.
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_iv_close"), true);
            setOnClick(ResHelper.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaintainDialog.this.dismiss();
                }
            });
        }
    }
}
