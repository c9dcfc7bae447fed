/*
 * Builds a dialog on the activity SdkFacade reports as current, from a notice layout. initViews
 * fills in the title and body, wires the toggle box and wires a confirm button that only dismisses
 * the dialog.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The notice after login, on the SDK's current activity. Its "do not show again" box is an
 * ImageView whose selected state is the choice.
 */
public class NoticeDialog extends AbsDialog {
    private final String content;

    /**
     * Layout, width and theme are looked up by resource name through ResHelper, so those names
     * must exist in the host app's resources.
     */
    public NoticeDialog(String title, String content) {
        super(SdkFacade.getInstance().getActivity(), new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_notice_dialog"))
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .title(title));
        // Held until initViews puts it into the content text view.
        this.content = content;
    }

    @Override
    protected void initViews() {
        setTitle(params.title);
        setText(ResHelper.getViewId("m4399_ope_id_tv_notice_content"), content);
        setOnClick(ResHelper.getViewId("m4399_ope_id_cb_select_not_tip"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the selected state, and the dialog keeps no separate flag for the
                // choice.
                v.setSelected(!v.isSelected());
            }
        });
        setOnClick(ResHelper.getViewId("m4399_ope_id_tv_notice_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm only closes the dialog and calls back to no one.
                dismiss();
            }
        });
    }
}
