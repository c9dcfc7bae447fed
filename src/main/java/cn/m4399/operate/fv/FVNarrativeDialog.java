/*
 * Shows a narrative dialog with a title, content text and confirm/cancel buttons taken from an
 * FVNarrativeInfo. The constructor passes the button names and the caller's listeners to
 * ActionDialog with a fixed wide width. initViews binds the texts, and labels clicked in them
 * return through onResult, which routes the URL.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVNarrativeDialog extends ActionDialog implements ResultCallback4<String> {
    private final FVNarrativeInfo info;

    public FVNarrativeDialog(@NonNull Activity context,
                             FVNarrativeInfo info,
                             DialogInterface.OnClickListener positiveButtonListener,
                             DialogInterface.OnClickListener negativeButtonListener) {
        super(context, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_face_verify_narrative"))
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_big"))
                .positiveButton(info.confirmButton.name, positiveButtonListener)
                .negativeButton(info.cancelButton.name, negativeButtonListener));

        this.info = info;
        setOwnerActivity(context);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Called by either AlignTextView when a label is clicked. The string data is routed with
        // the owner Activity and this dialog.
        ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initViews() {
        final AlignTextView atv_title = findViewById(ResHelper.getViewId("m4399_ope_id_fv_atv_title"));
        final AlignTextView atv_content = findViewById(ResHelper.getViewId("m4399_ope_id_fv_atv_content"));

        // If the title is empty, the content goes into the title view with title styling. If only
        // the content is empty, only the title view is bound.
        if (TextUtils.isEmpty(info.title) || TextUtils.isEmpty(info.content)) {
            if (TextUtils.isEmpty(info.title)) {
                atv_title.bindContent(info.content, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            } else {
                atv_title.bindContent(info.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            }
        } else {
            atv_title.bindContent(info.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            atv_content.bindContent(info.content, ResHelper.getColorId("m4399_ope_color_333333"), 4.0f, 14);
        }

        // Both views get the label callback even when the content view was not bound.
        atv_title.setOnALabelClick(this);
        atv_content.setOnALabelClick(this);
    }
}
