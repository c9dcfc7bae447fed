/*
 * Help dialog for recording, plus the per-user first-entry flag that gates the record menu.
 * showHelp builds the dialog with a message, width and negative button. That button and the close
 * icon wired in initData both dismiss it and open the record menu only while the flag is still
 * set, and they clear it. checkFirstEnter reads a boolean preference keyed by the user uid,
 * defaulting to true, and clears it only when asked to, so RecordContainer.isFirstEnter can peek
 * without consuming it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class HelpDialog extends ActionDialog {

    public HelpDialog(@NonNull Activity activity, AbsDialog.DialogParams params) {
        super(activity, params.layout(ResHelper.getLayoutId("m4399_record_help_dialog")));
        // Stored so the close-icon listener in initData can reach the activity through
        // getOwnerActivity.
        setOwnerActivity(activity);
    }

    /**
     * Example: for uid 7 the key is key_first_enter_7; the first call with andUpdate true returns
     * true and stores false, so every later call returns false, while calls with andUpdate false
     * leave the stored value as it is.
     */
    static boolean checkFirstEnter(boolean andUpdate) {
        final String storingKey = "key_first_enter_" + SdkFacade.getInstance().getUser().uid;
        boolean isFirstEnter = Prefs.getBoolean(storingKey, true);
        if (isFirstEnter && andUpdate) {
            Prefs.putBoolean(storingKey, false);
        }
        return isFirstEnter;
    }

    static void showHelp(final Activity activity) {
        new HelpDialog(activity,
                new AbsDialog.DialogParams().message(ResHelper.getStringId("m4399_record_menu_introduce_title"))
                        .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                        .negativeButton(ResHelper.getStringId("m4399_record_menu_introduce_btn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Whichever of the two dismiss paths runs first consumes
                                        // the flag, so the menu opens after the first dismissal
                                        // only.
                                        if (checkFirstEnter(true)) {
                                            RecordMenus.RecordMenuDialog.showMenu(activity);
                                        }
                                    }
                                })
        ).show();
    }


    @Override
    protected void initViews() {
        ScrollView scrollView = (ScrollView) findViewById(ResHelper.getViewId("m4399_record_help_scroll"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                scrollView.getLayoutParams();
        // In portrait the scroll area is capped at 154dp; in landscape the layout's own height is
        // kept.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            params.height = ResHelper.dpToPx(154.0F);
        }
        scrollView.setLayoutParams(params);
    }

    @Override
    protected void initData() {
        super.initData();
        setOnClick(ResHelper.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (HelpDialog.checkFirstEnter(true)) {
                    RecordMenus.RecordMenuDialog.showMenu(getOwnerActivity());
                }
            }
        });
    }
}
