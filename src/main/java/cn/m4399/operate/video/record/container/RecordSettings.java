/*
 * Stores and shows the recording settings: clip duration and microphone on or off, both kept in
 * Prefs. The static getters are read elsewhere, for example by the menu's text and by
 * ScreenRecorder. The settings dialog writes the same keys. The duration grid uses ItemAdapter
 * with DurationItemHolder and marks the stored value as selected. The microphone button flips the
 * per-user flag and redraws its background.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;

public class RecordSettings {
    /**
     * Prefix only; the uid of the current user is appended on each read or write, so the key
     * follows a later user change in the same process.
     */
    private static final String VOICE_SWITCH_KEY = "key_voice_switch_";

    private static String voiceSwitchKey() {
        return VOICE_SWITCH_KEY + SdkFacade.getInstance().getUser().uid;
    }

    static void showSettingsDialog(Activity activity) {
        new SettingsDialog(activity, new AbsDialog.DialogParams()).show();
    }

    /**
     * Returns the stored duration value itself, not a grid index, and defaults to 30 when nothing
     * has been saved.
     */
    public static int getRecordDuration() {
        return Prefs.getInt("key_select_duration_item", 30);
    }

    /**
     * Defaults to true, so audio is recorded until the user turns it off.
     */
    public static boolean isVoiceOn() {
        return Prefs.getBoolean(voiceSwitchKey(), true);
    }

    private static class SettingsDialog extends AbsDialog {

        public SettingsDialog(@NonNull Context context, AbsDialog.DialogParams dialogParams) {
            super(context, dialogParams
                    .layout(ResHelper.getLayoutId("m4399_record_set_main_dialog"))
                    .width(ResHelper.getDimenId("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * With change true it reads the value using the same default true, writes the opposite,
         * then returns the new state. For example, with nothing stored: reads true, writes false,
         * returns false. With change false it only reads.
         */
        private boolean toggleVoiceSwitch(boolean change) {
            if (change) {
                String key = voiceSwitchKey();
                Prefs.putBoolean(key, !Prefs.getBoolean(key, true));
            }
            return isVoiceOn();
        }

        @Override
        protected void initViews() {
            // The list holds the only durations the user can pick; each grid position maps to one
            // of these values.
            final ArrayList<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);
            GridView durationGrid = findViewById(ResHelper.getViewId("m4399_record_setting_durations"));

            int itemLayout = ResHelper.getLayoutId("m4399_record_set_duration_item");
            ItemAdapter<Integer> selection = new ItemAdapter<>(durationGrid,
                    durations, DurationItemHolder.class, itemLayout);
            durationGrid.setAdapter(selection);
            durationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selection.select(position);
                    // Stores the value at the clicked position, for example 120 for position 2.
                    // getRecordDuration then returns it directly.
                    Prefs.putInt("key_select_duration_item", durations.get(position));
                }
            });
            selection.setSelectedMatcher(new Predicate<Integer>() {
                @Override
                public boolean test(Integer value) {
                    // getRecordDuration returns int, so the Integer is unboxed and compared by
                    // value. A stored value not in the list matches no cell.
                    return value == RecordSettings.getRecordDuration();
                }
            });

            setOnClick(ResHelper.getViewId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setOnClick(ResHelper.getViewId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View button = findViewById(ResHelper.getViewId("m4399_record_id_micro_switch"));
                    // Flips and saves the setting first, then picks the background from the saved
                    // state, so the button always shows what is stored.
                    int bg = (toggleVoiceSwitch(true)) ?
                            ResHelper.getDrawableId("m4399_record_set_voice_switch_on")
                            :
                            ResHelper.getDrawableId("m4399_record_sett_voice_switch_off");
                    button.setBackgroundResource(bg);
                }
            });

            View micSwitch = findViewById(ResHelper.getViewId("m4399_record_id_micro_switch"));
            // Draws the starting state without writing anything, because the argument is false.
            int bg = (toggleVoiceSwitch(false)) ?
                    ResHelper.getDrawableId("m4399_record_set_voice_switch_on")
                    :
                    ResHelper.getDrawableId("m4399_record_sett_voice_switch_off");
            micSwitch.setBackgroundResource(bg);
        }

        @Override
        protected void initData() {
            adjustWidth();
        }
    }

    /**
     * Binds one grid cell. bind casts each item to Integer and shows it through a formatted string
     * resource.
     */
    private static class DurationItemHolder extends BaseHolder {
        TextView durationView;

        @Override
        protected void bindViews(View itemView) {
            durationView = itemView.findViewById(ResHelper.getViewId("m4399_item_view_container"));
        }

        protected void setDuration(int pos, Integer data) {
            String value = ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_record_setting_duration_item"),
                    new Object[]{data});
            durationView.setText(value);
        }

        @Override
        protected void bind(int position, Object data) {
            setDuration(position, (Integer) data);
        }
    }
}
