/*
 * Defines the face-verification status dialog, which builds its layout, buttons and texts from an
 * FVDialogInfo. The constructor feeds the primary and secondary button names and listeners to
 * ActionDialog. The dialog picks a width from the current orientation. initViews then chooses the
 * status icon, decides which of the change-account row, close icon and placeholder show, and binds
 * title, content and the optional link. Close, change-account and link listeners come from the
 * chained setters and are read once in initViews, so they must be set before the views are
 * initialised. Label clicks inside the two AlignTextViews return to onResult, which routes the
 * clicked URL.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * 人脸识别状态弹窗
 **/
public class FVBaseDialog extends ActionDialog implements ResultCallback4<String> {
    /**
     * Read-only description of what to show; status picks the icon, and the nested button infos
     * decide which controls are visible.
     */
    private final FVDialogInfo info;

    /**
     * Held until initViews attaches it to the close icon; null leaves the icon with no click
     * listener.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private View.OnClickListener doubtListener;

    public FVBaseDialog(@NonNull Activity context,
                        FVDialogInfo info,
                        DialogInterface.OnClickListener positiveButtonListener,
                        DialogInterface.OnClickListener negativeButtonListener) {
        // Portrait orientation selects the 304 width resource and landscape the 404 one, so
        // rotation between showings changes the dialog width.
        super(context, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_face_verify_status"))
                .width(SdkFacade.getInstance().getFabController().isPortrait() ?
                        ResHelper.getDimenId("m4399_ope_dialog_width_304") :
                        ResHelper.getDimenId("m4399_ope_dialog_width_404"))
                .positiveButton(info.primaryButton.name, positiveButtonListener)
                .negativeButton(info.secondaryButton.name, negativeButtonListener));

        this.info = info;
        setOwnerActivity(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 先隐藏占位视图，500ms 后再显示
        final View view = findViewById(ResHelper.getViewId("m4399_ope_id_fv_placeholder"));
        view.setVisibility(View.GONE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, 500);

    }

    @Override
    public void onResult(AlResult<String> result) {
        // Labels in the status and narrative texts report clicks here, and their string data is
        // handed to ActionRouter with the owner Activity and this dialog.
        ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initViews() {
        View ll_change_account = findViewById(ResHelper.getViewId("m4399_ope_id_fv_ll_account"));
        TextView tv_change_account = findViewById(ResHelper.getViewId("m4399_ope_id_fv_tv_account"));
        View iv_close = findViewById(ResHelper.getViewId("m4399_ope_id_fv_iv_close"));
        View view_placeholder = findViewById(ResHelper.getViewId("m4399_ope_id_fv_view_placeholder"));

        ImageView iv_status = findViewById(ResHelper.getViewId("m4399_ope_id_fv_iv_status"));
        // Only success, fail and maintain set an icon; limit or the default status 4 keeps
        // whatever image the layout declares.
        if (info.status == FVStatusProvider.Key.success.type()) {
            iv_status.setImageResource(ResHelper.getDrawableId("m4399_ope_face_verify_success"));
        } else if (info.status == FVStatusProvider.Key.fail.type()) {
            iv_status.setImageResource(ResHelper.getDrawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == FVStatusProvider.Key.maintain.type()) {
            iv_status.setImageResource(ResHelper.getDrawableId("m4399_ope_face_verify_maintenance"));
        }
        AlignTextView atv_status = findViewById(ResHelper.getViewId("m4399_ope_id_fv_atv_status"));
        AlignTextView atv_narrative = findViewById(ResHelper.getViewId("m4399_ope_id_fv_atv_narrative"));
        TextView tv_doubt = findViewById(ResHelper.getViewId("m4399_ope_id_fv_tv_doubt"));

        // An empty change-account name hides the whole row, which also affects the close-icon
        // decision below.
        ll_change_account.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        tv_change_account.setText(info.changeAccountButton.name);
        ll_change_account.setOnClickListener(accountListener);

        // With no close action, the close icon stays INVISIBLE to keep its space when the account
        // row shows, and is otherwise removed (GONE). For example, an empty close action with an
        // empty account name gives GONE, and the placeholder then becomes visible.
        if (TextUtils.isEmpty(info.closeButton.action)) {
            iv_close.setVisibility(ll_change_account.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            iv_close.setVisibility(View.VISIBLE);
        }
        // The placeholder is shown only when the close icon takes no space at all, so it stands in
        // for the icon.
        view_placeholder.setVisibility(iv_close.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        iv_close.setOnClickListener(closeListener);

        // The title uses spacing 4.5 and size 16, and the narrative uses 4.0 and 14, with the same
        // colour resource.
        atv_status.bindContent(info.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        atv_narrative.bindContent(info.content, ResHelper.getColorId("m4399_ope_color_333333"), 4.0f, 14);
        // The link name is parsed as HTML, and the doubt listener is attached only when there is a
        // name to show.
        if (TextUtils.isEmpty(info.link.name)) {
            tv_doubt.setVisibility(View.GONE);
        } else {
            tv_doubt.setVisibility(View.VISIBLE);
            tv_doubt.setText(Html.fromHtml(info.link.name));
            tv_doubt.setOnClickListener(doubtListener);
        }

        atv_status.setOnALabelClick(this);
        atv_narrative.setOnALabelClick(this);
    }

    /**
     * The setters return this so they can be chained after construction and before the dialog is
     * shown.
     */
    public FVBaseDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FVBaseDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    public FVBaseDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }
}
