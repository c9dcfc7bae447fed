/*
 * Shows the quit-game dialog, and a static flag keeps only one open at a time. Its content comes
 * from a posted request, and once that returns data the result is cached for later calls. The
 * layout, button labels and item rows are built from that config, or from built-in strings when
 * there is none. Confirming reports a stat, tears down screen recording and anti-fraud, dismisses,
 * and tells the listener true after a delay; staying, or closing the empty variant, tells it
 * false. QuitConfig parses the response, QuitDialog builds the views, and fillItems turns the
 * config's list into clickable rows.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quit game dialog.
 */
class QuitGameDialog {
    private static final String EXIT_INDEX_URL = "https://m.operate-api.example/openapiv2/exit-index.html";

    /**
     * Each row is indexed by an item's type minus one. It holds the item icon drawable, its
     * background shape drawable, and the code passed to StatsReporter.report when that item is
     * clicked.
     */
    private static final int[][] QUIT_ITEM_RES = new int[][]{
            new int[]{ResHelper.getDrawableId("m4399_ope_quit_dialog_item_forum"),
                    ResHelper.getDrawableId("m4399_ope_shape_quit_dialog_item_forum"),
                    30},
            new int[]{ResHelper.getDrawableId("m4399_ope_quit_dialog_item_gift"),
                    ResHelper.getDrawableId("m4399_ope_shape_quit_dialog_item_gift"),
                    32},
            new int[]{ResHelper.getDrawableId("m4399_ope_quit_dialog_item_coupon"),
                    ResHelper.getDrawableId("m4399_ope_shape_quit_dialog_item_coupon"),
                    120},
            new int[]{ResHelper.getDrawableId("m4399_ope_quit_dialog_item_strategy"),
                    ResHelper.getDrawableId("m4399_ope_shape_quit_dialog_item_strategy"),
                    31},
            new int[]{ResHelper.getDrawableId("m4399_ope_quit_dialog_item_activitys"),
                    ResHelper.getDrawableId("m4399_ope_shape_quit_dialog_item_activitys"),
                    121}
    };
    /**
     * Shared by every show call. Once a request returns non-null data, later dialogs reuse it
     * without requesting again; null data leaves it empty, so the next show requests again.
     */
    private static QuitConfig cachedConfig = null;

    /**
     * Prevents opening more than one dialog at a time.
     */
    static boolean showing = false;

    /**
     * @param activity Context where start this dialog.
     * @param listener The event if user quit the game or stay at game.
     */
    static void show(final Activity activity, final OperateCenter.OnQuitGameListener listener) {
        // The flag is set here and cleared only in QuitDialog.dismiss. A second show before the
        // dialog is dismissed is dropped without calling the listener.
        if (showing) {
            return;
        }
        showing = true;
        new QuitGameDialog().requestAndShow(activity, listener);
    }

    private void requestAndShow(final Activity activity, final OperateCenter.OnQuitGameListener listener) {
        if (cachedConfig != null) {
            showDialog(activity, listener, cachedConfig);
        } else {
            ChainedMap params = SdkFacade.getInstance().getCommonParams();
            params.put("state", SdkFacade.getInstance().getUser().state);

            HttpRequestBuilder.post()
                    .setUrl(EXIT_INDEX_URL)
                    .addBodyParams(params)
                    .executeAsync(QuitConfig.class, new ResultCallback4<QuitConfig>() {
                        @Override
                        public void onResult(AlResult<QuitConfig> ret) {
                            // The dialog is shown even when data() is null. showDialog then falls
                            // back to the built-in button labels and the empty layout.
                            cachedConfig = ret.data();
                            showDialog(activity, listener, ret.data());
                        }
                    });
        }
    }

    private void showDialog(final Activity activity,
                            final OperateCenter.OnQuitGameListener listener,
                            final QuitConfig config) {
        // Picks the compact layout when there is no config, the server marks it empty, or the list
        // has no entries. A missing isEmpty key counts as empty, because parse defaults it to 1.
        final boolean empty = config == null || config.isEmpty || config.items.length() == 0;

        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))

                .positiveButton(config == null
                        ? ResHelper.getString(ResHelper.getStringId("m4399_ope_quit_game"))
                        : config.leftButton.optString("name"),
                        new QuitConfirmListener(this, listener, config, activity))
                .negativeButton(
                        config == null ?
                                ResHelper.getString(ResHelper.getStringId("m4399_ope_quit_stay_at_game"))
                                : config.rightButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Staying reports 119, dismisses and answers false before any
                                // optional launch. The listener therefore hears the choice even
                                // when the right button also opens an action from its JSON.
                                StatsReporter.report(119);
                                di.dismiss();
                                listener.onQuitGame(false);

                                // Only a right button whose func is "4399game" is parsed and
                                // launched as an ActionRouter action; any other func just closes
                                // the dialog.
                                if (config != null && "4399game".equals(config.rightButton.optString("func"))) {
                                    ActionRouter.ActionInfo info = new ActionRouter.ActionInfo();
                                    info.parse(config.rightButton);
                                    ActionRouter.launchFromUi(activity, info);
                                }
                            }
                        })
                .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(empty ? ResHelper.getLayoutId("m4399_ope_quit_dialog_empty")
                        : ResHelper.getLayoutId("m4399_ope_quit_dialog"));

        (new QuitDialog(this, activity, params, config, empty, listener, activity)).show();
    }

    /**
     * Inflates one row per list entry. Each row's click reports the row's stats code and launches
     * the entry's action, and the row's title, description, icon and background are filled from
     * the entry and QUIT_ITEM_RES.
     */
    private void fillItems(final Activity activity, LinearLayout layoutContainer, QuitConfig config) {
        View item;
        for (int i = 0; i < config.items.length(); i++) {
            item = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_quit_item"));
            final JSONObject actionColumn;
            // A null entry ends the loop and drops every entry after it, whereas a bad type below
            // only skips that one entry.
            if ((actionColumn = config.items.optJSONObject(i)) == null) return;
            // For example, type 3 gives index 2, the third QUIT_ITEM_RES row, whose click reports
            // 120. Type 0 or 6 gives -1 or 5 and is skipped.
            final int index = actionColumn.optInt("type") - 1; // 1~5 to 0~4
            if (index < 0 || index >= QUIT_ITEM_RES.length) continue;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatsReporter.report(QUIT_ITEM_RES[index][2]);
                    ActionRouter.ActionInfo info = new ActionRouter.ActionInfo();
                    info.parse(actionColumn);
                    ActionRouter.launchFromUi(activity, info);
                }
            });
            layoutContainer.addView(item);

            ((TextView) item.findViewById(ResHelper.getViewId("m4399_ope_id_tv_quit_ic")))
                    .setText(actionColumn.optString("title"));
            ((TextView) item.findViewById(ResHelper.getViewId("m4399_ope_id_tv_quit_content")))
                    .setText(actionColumn.optString("desc"));
            ((ImageView) item.findViewById(ResHelper.getViewId("m4399_ope_quit_item_iv")))
                    .setImageDrawable(ResHelper.getDrawable(QUIT_ITEM_RES[index][0]));
            View rl = (RelativeLayout) item.findViewById(ResHelper.getViewId("m4399_ope_quit_dialog_rl_bg"));
            rl.setBackgroundResource(QUIT_ITEM_RES[index][1]);
            // The child count is 1 only right after the first row is added. So only the first
            // visible row loses its top margin, even if earlier entries were skipped.
            if (layoutContainer.getChildCount() == 1) {
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rl.getLayoutParams();
                ll.topMargin = 0;
                rl.setLayoutParams(ll);
            }
        }
    }

    /**
     * The confirm action holds the listener, config and activity that DelayedExitTask reads after
     * the dialog is dismissed.
     */
    static class QuitConfirmListener implements DialogInterface.OnClickListener {
        final QuitGameDialog outer;
        final OperateCenter.OnQuitGameListener listener;
        final QuitConfig config;
        final Activity activity;

        QuitConfirmListener(QuitGameDialog outer, OperateCenter.OnQuitGameListener listener,
                            QuitConfig config, Activity activity) {
            this.outer = outer;
            this.listener = listener;
            this.config = config;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface di, int which) {
            // Teardown runs before dismissing. Screen recording is stopped only on API 21 and
            // above, and the anti-fraud component is destroyed on every confirm.
            StatsReporter.report(118);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenRecordHelper.stopRecordIfRecording();
            }
            SdkFacade.getInstance().getAntiFraud().destroy();
            // The listener is told true only after a 600 ms delay on the main looper, so that call
            // runs after this dismiss returns.
            di.dismiss();

            // Notify the listener after a short delay.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedExitTask(QuitConfirmListener.this), 600);
        }

        static class DelayedExitTask implements Runnable {
            final QuitConfirmListener confirm;

            DelayedExitTask(QuitConfirmListener confirm) {
                this.confirm = confirm;
            }

            @Override
            public void run() {
                confirm.listener.onQuitGame(true);
                // The app is exited after the listener is notified, and only when the left
                // button's func is "kill_process". With no config, the listener alone decides what
                // happens next.
                if (confirm.config != null
                        && "kill_process".equals(confirm.config.leftButton.optString("func"))) {
                    AppUtils.exitApp(confirm.activity);
                }
            }
        }
    }

    /**
     * Response model: isSuccess requires a code of 200 and a non-empty result field. parse then
     * reads both title texts, the item list and both button objects.
     */
    static class QuitConfig implements ResponseParser {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray items;
        JSONObject leftButton;
        JSONObject rightButton;

        private QuitConfig() {
        }

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            title = data.optString("title");
            emptyTitle = data.optString("empty_title");
            // Any value other than 1 marks the list as non-empty, and a missing key reads as 1.
            isEmpty = data.optInt("isEmpty", 1) == 1;
            items = data.optJSONArray("list");
            leftButton = data.optJSONObject("left_button");
            rightButton = data.optJSONObject("right_button");
        }
    }

    /**
     * Fills the dialog body in initViews and clears the static showing flag in dismiss.
     */
    static class QuitDialog extends ActionDialog {
        final QuitGameDialog outer;
        final QuitConfig config;
        final boolean empty;
        final OperateCenter.OnQuitGameListener listener;
        final Activity activity;

        QuitDialog(QuitGameDialog outer, Activity context, AbsDialog.DialogParams params,
                   QuitConfig config, boolean empty, OperateCenter.OnQuitGameListener listener,
                   Activity activity) {
            super(context, params);
            this.outer = outer;
            this.config = config;
            this.empty = empty;
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        protected void initViews() {
            if (config != null) {
                // The title is HTML: emptyTitle for the compact layout and title otherwise.
                // Without a config, the layout's own title stays.
                setText(ResHelper.getViewId("m4399_ope_quit_dialog_title"),
                        Html.fromHtml(empty ? config.emptyTitle : config.title));
            }

            if (empty) {
                // Only the compact layout gets a close-icon handler; the full layout is left
                // through its two buttons or by cancelling.
                setOnClick(ResHelper.getViewId("m4399_ope_quit_dialog_iv_close"),
                        new CloseClickListener(QuitDialog.this));
            } else {
                RelativeLayout rlTitleBg = findViewById(ResHelper.getViewId("m4399_ope_quit_dialog_title_bg"));
                // Round the corners of the title background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rlTitleBg.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // The outline is recomputed from the view's current size with a 10 dp
                            // corner radius, and clipping makes the children follow it.
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ResHelper.dpToPx(10));
                        }
                    });
                    rlTitleBg.setClipToOutline(true);
                }

                LinearLayout layoutItems = findViewById(ResHelper.getViewId("m4399_ope_id_ll_quit"));
                outer.fillItems(activity, layoutItems, config);
            }
        }

        static class CloseClickListener implements View.OnClickListener {
            final QuitDialog dialog;

            CloseClickListener(QuitDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                // Closing the compact dialog reports 124 and answers false, the same outcome as
                // staying.
                StatsReporter.report(124);
                dialog.dismiss();
                dialog.listener.onQuitGame(false);
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Clearing the flag after super.dismiss lets the next show call open a new dialog.
            QuitGameDialog.showing = false;
        }
    }
}
