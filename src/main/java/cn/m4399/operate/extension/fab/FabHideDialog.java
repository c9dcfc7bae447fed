/*
 * Manages hiding the floating button through a confirmation dialog and two stored preferences: one
 * to skip the dialog next time, and one to keep the button hidden from game start.
 * handleHideAction chooses the path. Without a shake sensor it only shows a toast and notifies the
 * FabController. With the skip preference set, it hides the button directly. Otherwise it shows
 * the dialog, unless one is already showing. The dialog's two buttons set the static hidden flag,
 * reset showing, notify the controller and report statistics, while its checkboxes write the
 * preferences as soon as they are toggled.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

class FabHideDialog extends ActionDialog {
    private static final String REMINDER_KEY = "key_FAB_REMINDER";
    private static final String START_GAME_KEY = "key_fab_hide_start_game";
    /**
     * hidden and showing are static, so they are shared across dialog instances and outlive each
     * dialog. showing blocks a second dialog until one of the buttons clears it.
     */
    private static boolean hidden;
    private static boolean showing;

    FabHideDialog(@NonNull Activity activity, AbsDialog.DialogParams params) {
        super(activity,
                params.layout(ResHelper.getLayoutId("m4399_ope_fab_hide_dialog_layout"))
                        .width(ResHelper.getDimenId("m4399_ope_dialog_width_304")));
    }

    static boolean isHideOnStartGame() {
        return isHideStartGame();
    }

    static void setHideStartGame(boolean hide) {
        // Updates the in-memory flag and the stored preference together, then notifies the
        // controller under the CENTER_SET_HIDE source.
        hidden = hide;
        Prefs.putBoolean(START_GAME_KEY, hide);
        SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.CENTER_SET_HIDE);
    }

    static void handleHideAction(Context context) {
        // Without the sensor, hidden is left unchanged and the toast tells the user the button
        // comes back on the next startup.
        if (!ShakeDetector.isSensorAvailable()) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_fab_hide_display_next_startup"));
            SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        } else if (Prefs.getBoolean(REMINDER_KEY, false)) {
            hidden = true;
            SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.ASSIST_HIDE_DIALOG);
            if (isHideStartGame()) {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_fab_hide_display_next_startup"));
            } else {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_fab_hide_flip_device_redisplay"));
            }
        } else if (!showing) {
            showHideDialog(context);
        }
    }

    static boolean isFabHidden() {
        // Both the session flag and the stored start-game preference must be true. Hiding with
        // that preference off leaves this false.
        return hidden && isHideStartGame();
    }

    private static boolean isHideStartGame() {
        return Prefs.getBoolean(START_GAME_KEY, false);
    }

    private static void showHideDialog(Context context) {
        // The context is cast to Activity, so callers must pass an activity context.
        AbsDialog dialog = new FabHideDialog((Activity) context, new AbsDialog.DialogParams()
                .negativeButton(ResHelper.getStringId("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hidden = true;
                        showing = false;
                        SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();

                        // Report 158 is sent on every hide, 157 only when start-game hiding is on,
                        // and 160 when the REMINDER_KEY preference is set.
                        StatsReporter.report(158);
                        if (isHideStartGame()) {
                            ToastUtils.show(ResHelper.getStringId("m4399_ope_fab_hide_display_next_startup"));
                            StatsReporter.report(157);
                        } else {
                            ToastUtils.show(ResHelper.getStringId("m4399_ope_fab_hide_flip_device_redisplay"));
                        }
                        if (Prefs.getBoolean(REMINDER_KEY, false)) {
                            StatsReporter.report(160);
                        }
                    }
                })
                .positiveButton(ResHelper.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hidden = false;
                        showing = false;
                        // Cancelling calls onSourceDismissed rather than setSourceVisible,
                        // releasing the ASSIST_HIDE_DIALOG source instead of hiding the button.
                        SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();

                        StatsReporter.report(159);
                        if (Prefs.getBoolean(REMINDER_KEY, false)) {
                            StatsReporter.report(160);
                        }
                    }
                }));
        dialog.show();
    }

    private void showGuideGif() {
        AlWebView gifView = findViewById(ResHelper.getViewId("m4399_fab_hide_webview_gif"));
        gifView.setVisibility(View.VISIBLE);
        gifView.setTransparentBackground();
        gifView.findViewById(ResHelper.getViewId("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        WebView wv = gifView.findViewById(ResHelper.getViewId("m4399_native_webview"));
        // The asset GIF is wrapped in a full-size img tag and loaded as an HTML string with a null
        // base URL. The progress bar is hidden first.
        wv.loadDataWithBaseURL(null, buildGifHtml("file:///android_asset/" + "m4399_ope_fab_hide_animation.gif"), null, null, null);
    }

    private String buildGifHtml(String url) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=" + "\"" + url + "\"" + " " + "style=\"width: 100%;" + "height: 100%;" + "\"" + "/>" +
                "</body>" +
                "</html>";
    }

    @Override
    protected void initViews() {
        // showing is set when the views are built, and that is what stops handleHideAction from
        // opening a second dialog.
        showing = true;
        StatsReporter.report(156);
        // The scroll reset is posted 100 ms later on the main looper, so it runs after the current
        // main-thread work rather than during view setup.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView sc = findViewById(ResHelper.getViewId("m4399_ope_id_fab_hide_dialog_scroll"));
                sc.scrollTo(0, 0);
            }
        }, 100L);

        CheckBox reminder = findViewById(ResHelper.getViewId("m4399_fab_hide_no_reminder"));
        reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(REMINDER_KEY, isChecked);
            }
        });

        CheckBox startWithGame = findViewById(ResHelper.getViewId("m4399_fab_hide_start_game"));
        // The start-game box starts from the stored preference and writes every toggle straight
        // back. The choice is therefore kept even if the dialog closes without a button press.
        startWithGame.setChecked(isHideStartGame());
        startWithGame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(START_GAME_KEY, isChecked);
            }
        });

        showGuideGif();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window regains focus, the box is re-read from the preference, so a change made
        // through setHideStartGame while another window had focus shows up here.
        if (hasFocus) {
            CheckBox startWithGame = findViewById(ResHelper.getViewId("m4399_fab_hide_start_game"));
            startWithGame.setChecked(isHideStartGame());
        }
    }
}
