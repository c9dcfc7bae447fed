/*
 * Shows a tip dialog built from a NoticeItem. initViews fills three aligned text views with the
 * item's title, content and tips, and sends each link click inside them to onResult. onResult
 * hands the link target to ActionRouter, together with the owner activity and this dialog. While
 * the views are set up, the dialog tells the floating-button controller that the ANTI source was
 * dismissed, and every touch on the dialog is passed to that controller as well.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Tip dialog with a title, a content and tips.
 */
class AntiTipDialog extends CloseDialog implements ResultCallback4<String> {
    private final NoticeItem tipInfo;

    AntiTipDialog(Activity activity, NoticeItem tipInfo, AbsDialog.DialogParams params) {
        super(activity, params);
        this.tipInfo = tipInfo;
        // Touches outside the dialog do not cancel it, and setting the owner activity makes
        // getOwnerActivity() in onResult return this activity.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        AlignTextView top = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
        AlignTextView middle = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_destroy"));
        AlignTextView bottom = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_tip"));

        // Each text gets its own colour and its own pair of sizing numbers for bindContent: the
        // title gets the largest pair (4.5f, 16) and the tips the smallest (3, 12).
        top.bindContent(tipInfo.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        middle.bindContent(tipInfo.content, ResHelper.getColorId("m4399_ope_color_ffa92d"), 4f, 14);
        bottom.bindContent(tipInfo.tips, ResHelper.getColorId("m4399_ope_color_bbbbbb"), 3, 12);

        top.setOnALabelClick(this);
        middle.setOnALabelClick(this);
        bottom.setOnALabelClick(this);

        SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.ANTI);
    }

    @Override
    public void onResult(AlResult<String> response) {
        // response.data() carries the clicked link's target string, which is routed from the owner
        // activity with this dialog passed along.
        ActionRouter.routeUrl(getOwnerActivity(), this, response.data());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Forwards touches to the floating button controller.
        SdkFacade.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
