/*
 * Shows a two-part confirm message whose title, content and button setup come from the caller;
 * RealNameConfirmCallback fills them from the auth-result response. The constructor sets the
 * confirm layout on the given params before passing them to CloseDialog. Any label tapped in
 * either text comes back as a URL and is routed through ActionRouter.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Check IdCard data.
 */
class ConfirmDialog2 extends CloseDialog implements ResultCallback4<String> {
    private final String title;
    private final String content;

    ConfirmDialog2(Activity activity, AbsDialog.DialogParams params, String title, String content) {
        super(activity, params.layout(ResHelper.getLayoutId("m4399_ope_atv_confirm_dialog")));
        // Recorded so onResult can route label URLs against the activity that opened the dialog.
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void initViews() {
        AlignTextView title = findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
        AlignTextView content = findViewById(ResHelper.getViewId("m4399_ope_id_atv_content"));

        // Init content.
        title.bindContent(this.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f,
                16);
        content.bindContent(this.content, ResHelper.getColorId("m4399_ope_color_666666"), 2,
                14);

        // Handle the click events of labels.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }

    @Override
    public void onResult(AlResult<String> result) {
        ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
    }
}
