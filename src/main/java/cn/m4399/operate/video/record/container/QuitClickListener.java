/*
 * Opens a confirmation dialog when the record menu's quit entry is tapped, and restyles that
 * dialog's margins. The negative button only closes the confirmation and leaves recording and the
 * menu as they are. The positive button goes to QuitConfirmListener, which receives this listener
 * so it can close the menu after the quit.
 */
package cn.m4399.operate.video.record.container;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class QuitClickListener implements View.OnClickListener {
    final RecordMenus.RecordMenuDialog dialog;

    QuitClickListener(RecordMenus.RecordMenuDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Removes the dim flag from the menu window before the confirmation opens.
        // RecordMenuDialog.initData adds it back when the menu regains focus.
        dialog.clearDimFlag();
        ConfirmDialog quitDialog = new ConfirmDialog(dialog.getOwnerActivity(),
                new AbsDialog.DialogParams().message(ResHelper.getStringId("m4399_record_menu_quit_title"))
                        .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                        .negativeButton(ResHelper.getStringId("m4399_record_menu_quit_btn_postive"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(ResHelper.getStringId("m4399_record_menu_quit_btn_negative"),
                                new QuitConfirmListener(this)),
                ResHelper.getStringId("m4399_record_menu_quit_msg")) {
            @Override
            protected void initViews() {
                // The super call must run first, because it builds the views that are looked up
                // below.
                super.initViews();
                TextView textView = findViewById(ResHelper.getViewId("m4399_id_tv_dialog_title"));
                // The cast assumes the title's parent is a LinearLayout; any other parent throws
                // ClassCastException. Only the top margin changes, to 28dp, and the other three
                // margins are copied from the existing params.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                params.setMargins(params.leftMargin, ResHelper.dpToPx(28), params.rightMargin, params.bottomMargin);
                textView.setLayoutParams(params);

                TextView component = findViewById(ResHelper.getViewId("m4399_component_tv_message"));
                params = (LinearLayout.LayoutParams) component.getLayoutParams();
                // The message keeps its side margins and gets 6dp on top and 10dp at the bottom.
                params.setMargins(params.leftMargin, ResHelper.dpToPx(6), params.rightMargin, ResHelper.dpToPx(10));
                component.setLayoutParams(params);
            }
        };
        quitDialog.show();
    }
}
