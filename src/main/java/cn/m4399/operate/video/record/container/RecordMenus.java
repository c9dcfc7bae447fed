/*
 * Builds the record menu dialog and its entry points. showMenu sets the record mode to 1 and shows
 * either the help dialog or this menu. The menu wires help, quit, edit, record, my videos and
 * settings to their listeners, and several of those listeners get the dialog itself so they can
 * close it or clear its dim. Each time the menu gains focus, initData redraws the saved-video
 * count, the duration texts and the orientation, then turns dimming back on. This is how the dim
 * cleared by the child dialogs gets restored.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.storage.StorageRecord;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordMenus {
    static void showMenu(Activity activity) {
        // The mode is set before either branch, so it is 1 whether help or the menu opens.
        recordManager().recordMode = 1;
        if (HelpDialog.checkFirstEnter(false)) {
            HelpDialog.showHelp(activity);
        } else {
            RecordMenuDialog.showMenu(activity);
        }
    }

    static RecordContainer recordManager() {
        return RecordContainer.getInstance();
    }

    static Activity currentActivity() {
        return SdkFacade.getInstance().getActivity();
    }

    static class RecordMenuDialog extends AbsDialog {

        public RecordMenuDialog(@NonNull Context context, AbsDialog.DialogParams dialogParams) {
            super(context, dialogParams.layout(ResHelper.getLayoutId("m4399_record_menu_main_dialog"))
                    .width(ResHelper.getDimenId("m4399_dialog_width_medium")));
            // The context must be an Activity, otherwise the cast throws. The listeners use
            // getOwnerActivity to show further dialogs and to check storage.
            setOwnerActivity((Activity) context);
        }

        static void showMenu(Activity activity) {
            new RecordMenuDialog(activity, new AbsDialog.DialogParams()).show();
        }

        /**
         * Fills one menu row with its title, shows the prompt text and the arrow, and turns both
         * visible.
         */
        private void bindMenuItem(ViewGroup menu, int textId, String promptText) {
            ((TextView) menu.findViewById(ResHelper.getViewId("m4399_record_id_menu_item_tv"))).setText(textId);

            TextView menuPrompt = (TextView) menu.findViewById(ResHelper.getViewId("m4399_record_id_menu_prompt"));
            menuPrompt.setVisibility(View.VISIBLE);
            menuPrompt.setText(promptText);

            menu.findViewById(ResHelper.getViewId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        /**
         * Called by the child dialogs before they open, so the menu stops dimming behind them.
         * initData adds the flag back.
         */
        final void clearDimFlag() {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initViews() {
            setOnClick(ResHelper.getViewId("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimFlag();
                    HelpDialog.showHelp(getOwnerActivity());
                }
            });
            setOnClick(ResHelper.getViewId("m4399_id_record_menu_quit"), new QuitClickListener(this));
            setOnClick(ResHelper.getViewId("m4399_record_id_entrance_edit"), new EditClickListener(this));
            setOnClick(ResHelper.getViewId("m4399_record_id_entrance_recording"), new RecordClickListener(this));
            setOnClick(ResHelper.getViewId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // Debounce: a tap opens the video list only if more than 500 ms have passed since
                // the previous tap. lastClick is updated even on ignored taps, so with taps at t,
                // t+300 and t+700 only the first opens, because 700−300 = 400.
                private long lastClick;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastClick > 500) {
                        AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                                .fragment(MyVideoFragment.class).start();
                    }
                    lastClick = now;
                }
            });
            setOnClick(ResHelper.getViewId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                private long lastClick;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Uses the same 500 ms debounce as the my-videos row, with its own lastClick.
                    if (now - lastClick > 500) {
                        clearDimFlag();
                        RecordSettings.showSettingsDialog(getOwnerActivity());
                    }
                    lastClick = now;
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window window = getWindow();
            if (window != null) {
                // Setting the window's current attributes again pushes any flag changes to the
                // window manager.
                window.setAttributes(window.getAttributes());
            }
            if (hasFocus) {
                // Runs on every focus gain, so the count and durations refresh after the help,
                // settings or quit dialog closes.
                initData();
            }
        }

        @Override
        protected void initData() {
            ViewGroup storageMenu = (ViewGroup) findViewById(
                    ResHelper.getViewId("m4399_ope_id_record_menu_my_video"));

            // Counts only records whose file still exists according to storage.exists. For
            // example, 5 stored records with 2 missing files show 3.
            StorageRecord[] storageRecords = RecordContainer.getInstance().storage.getAll();
            int i = 0;
            for (StorageRecord rec : storageRecords) {
                Logger2.debugValue(rec);
                if (RecordContainer.getInstance().storage.exists(rec)) {
                    i++;
                }
            }
            int foregroundSize = i;

            View edit = findViewById(ResHelper.getViewId("m4399_record_id_entrance_edit"));
            edit.findViewById(ResHelper.getViewId("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResHelper.getDrawableId("m4399_record_menu_edit"));
            TextView editTitle = edit.findViewById
                    (ResHelper.getViewId("m4399_id_record_menu_entrance_tv_title"));

            // The duration is wrapped in colored HTML before formatting, so Html.fromHtml colors
            // only the number and its "s" suffix.
            String duration = "<font color='#27c089'>" + RecordSettings.getRecordDuration() + "s" + "</font>";
            editTitle.setText(Html.fromHtml(ResHelper.getFormattedStringById(ResHelper.getStringId(
                    "m4399_record_menu_cut_title"), new Object[]{duration})));
            TextView editDesc = edit.findViewById(ResHelper.getViewId("m4399_id_record_menu_entrance_tv_desc"));
            editDesc.setText(ResHelper.getStringId("m4399_record_menu_cut_desc"));

            bindMenuItem(storageMenu, ResHelper.getStringId("m4399_record_menu_my_video"),
                    String.valueOf(foregroundSize));

            int duration1 = RecordSettings.getRecordDuration();
            ViewGroup recordSettingMenu = (ViewGroup) findViewById(
                    ResHelper.getViewId("m4399_ope_id_record_menu_set"));
            bindMenuItem(recordSettingMenu, ResHelper.getStringId("m4399_record_menu_set"),
                    ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_record_menu_set_time"),
                            new Object[]{duration1}));

            findViewById(ResHelper.getViewId("m4399_ope_id_record_menu_set")).setBackgroundResource(
                    ResHelper.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));

            ((LinearLayout) findViewById(ResHelper.getViewId("m4399_record_id_ll_entrance"))).setOrientation(
                    OperateCenter.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL
                            : LinearLayout.HORIZONTAL);

            // Restores the dim removed by clearDimFlag, because initData runs again whenever focus
            // returns.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
