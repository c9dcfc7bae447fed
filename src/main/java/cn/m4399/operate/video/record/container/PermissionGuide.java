/*
 * Leads the user to the recording permission screen, putting an explanatory dialog in front of it
 * the first time for each user. guide consults a uid-keyed preference: the first call consumes it
 * and shows PermissionDialog, whose negative button dismisses and then opens the page, while later
 * calls open the page directly. openPermissionPage sends the CloseCenterHelper broadcast and
 * launches OperateActivity with a translucent theme and PermissionFragment as the entry fragment.
 * addItem turns one PERMISSION_ITEMS triple into an inflated row for the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class PermissionGuide {
    /**
     * The Permission ui resources.
     */
    static final int[][] PERMISSION_ITEMS = {
            {
                    ResHelper.getStringId("m4399_record_permission_audio_title"),
                    ResHelper.getStringId("m4399_record_permission_audio_desc"),
                    ResHelper.getDrawableId("m4399_record_permission_audio")
            },
            {
                    ResHelper.getStringId("m4399_record_permission_video_title"),
                    ResHelper.getStringId("m4399_record_permission_video_desc"),
                    ResHelper.getDrawableId("m4399_record_permission_video")
            }
    };

    /**
     * The broadcast goes out before the activity is started; the theme and fragment travel as
     * intent extras under the AbsActivity keys.
     */
    private void openPermissionPage(Activity activity) {
        CloseCenterHelper.sendCloseBroadcast(activity);

        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME",
                ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * Unlike HelpDialog.checkFirstEnter this always consumes the flag when it is set, so two calls
     * in a row for the same uid return true and then false.
     */
    private boolean isFirstEnter() {
        final String storingKey = "key_first_enter_permission_" + SdkFacade.getInstance().getUser().uid;
        boolean isFirstEnter = Prefs.getBoolean(storingKey, true);
        if (isFirstEnter) {
            Prefs.putBoolean(storingKey, false);
        }
        return isFirstEnter;
    }

    /**
     * The flag is consumed as soon as the dialog is chosen, so if the user leaves it by the close
     * icon instead of the button, the next call opens the page directly.
     */
    void guide(final Activity activity) {
        if (isFirstEnter()) {
            new PermissionDialog(this, activity, new AbsDialog.DialogParams()
                    .message(ResHelper.getStringId("m4399_record_permission_open_title"))
                    .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                    .layout(ResHelper.getLayoutId("m4399_record_permission_set_dialog"))
                    .negativeButton(ResHelper.getStringId("m4399_record_suspension_pop_known"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismissed before the page is opened; the close icon does not
                                    // reach this and shows the menu instead.
                                    openPermissionPage(activity);
                                }
                            })).show();
        } else {
            openPermissionPage(activity);
        }
    }

    /**
     * Each triple is read by position: index 0 is the title string, 1 the description string, 2
     * the icon drawable, so a shorter array fails here.
     */
    View addItem(LinearLayout root, int[] resItem, boolean clickable) {
        View item = AppContext.inflate(ResHelper.getLayoutId("m4399_record_permission_item"));
        // The row is attached to root before its fields are filled; with clickable false it does
        // not take clicks itself.
        root.addView(item);
        TextView title = (TextView) item.findViewById(ResHelper.getViewId("m4399_record_id_micro_title"));
        title.setText(resItem[0]);
        TextView desc = (TextView) item.findViewById(ResHelper.getViewId("m4399_record_id_micro_desc"));
        desc.setText(resItem[1]);
        ImageView icon = (ImageView) item.findViewById(ResHelper.getViewId("m4399_record_permission_iv_icon"));
        icon.setImageResource(resItem[2]);
        item.setClickable(clickable);
        return item;
    }
}
