/*
 * Drives the in-app upgrade dialog through three states: checking for an update, prompting for a
 * download, and offering installation, each built as an UpgradeStep and shown through runState.
 * initData inflates the button stubs and starts CheckUpdateState. A successful check swaps in the
 * fresh UpgradeModel and moves to DownloadPromptState, or straight to InstallReadyState when a
 * prepared file exists. Download and install run through UpgradeManager and report back through
 * the downloadProgress and installProgress callbacks, which rewrite the shared positive button,
 * state text and progress views. A forced upgrade has no negative button and turns back presses
 * into a double-press exit of the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {

    /**
     * Two back presses on a forced upgrade closer than this many milliseconds exit the app; see
     * onBackPressed.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000;
    /**
     * Belongs to this dialog instance. It becomes true when an InstallReadyState is built, and
     * nothing in this class sets it back to false.
     */
    private boolean downloadReady = false;
    /**
     * Routes the download button through the mobile-network warning before startDownload. The
     * retry button reuses it after a failed download.
     */
    private final View.OnClickListener downloadClickListener = new TrafficWarnClickListener(this);
    /**
     * Both download and install failures check this counter, but only download failures increment
     * it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Callbacks for UpgradeManager.download. There is one instance per dialog, so every retry
     * reuses it together with its speed tracker.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {

        // Created on the first onProgress call and never reset, so a retried download keeps
        // feeding the same tracker and its refresh loop is started only once.
        private DownloadSpeedTracker tracker;

        @Override
        public void onStart() {
            // Hides the info container once the download begins; startDownload has already made
            // the progress container visible.
            UpgradeDialog.this.setInvisibleUnless(ResHelper.getViewId
                    ("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... values) {
            if (tracker == null) {
                // values[0] is the bytes received so far and values[1] the total, matching the
                // order of DownloadSpeedTracker's constructor.
                tracker = new DownloadSpeedTracker(values[0], values[1]);
                tracker.startRefresh();
            }
            // Only stores the count. The tracker's own 600 ms loop repaints the views, so frequent
            // progress calls do not each touch the UI.
            tracker.setCurrentBytes(values[0]);
        }

        @Override
        public void onFinished(int code, String msg, Void unused) {
            // Both code 0 and code -1 lead to the install state built with autoInstall true, which
            // starts installation one second later.
            if (code == 0 || code == -1) {
                runState(new InstallReadyState(true));
            } else {
                setPositiveLoading(false);
                ToastUtils.show(msg);
                // retry
                if (retryCounter.canRetry()) {
                    // Trace: the counter starts at 0, so failures one to five each increment it
                    // and rebind the real download listener. On the sixth failure canRetry sees 5,
                    // and the button only shows the exceed toast.
                    retryCounter.increment();
                    setPositiveButton(ResHelper.getStringId("m4399_action_retry"), downloadClickListener);
                } else {
                    setPositiveButton(ResHelper.getStringId("m4399_action_retry"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ToastUtils.show(ResHelper.getStringId("m4399_ope_upd_retry_exceed"));
                                }
                            });
                }
            }
        }
    };
    /**
     * Shared by the install-now buttons that installProgress restores after stage 5 or after a
     * failed install.
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpgradeManager.install(upgradeInfo, installProgress);
        }
    };
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            setTextRes(ResHelper.getViewId("m4399_ope_upd_tv_state"), ResHelper.getStringId
                    ("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... values) {
            // Stage 4 only changes the state text. Stage 5 clears the text, stops the spinner and
            // brings back the install-now button.
            if (values[0] == 4) {
                setTextRes(ResHelper.getViewId("m4399_ope_upd_tv_state"), ResHelper.getStringId
                        ("m4399_ope_upd_state_merge"));
            } else if (values[0] == 5) {
                setPositiveLoading(false);
                setText(ResHelper.getViewId("m4399_ope_upd_tv_state"), "");
                setPositiveButton(ResHelper.getStringId("m4399_ope_upd_install_now"),
                        installClickListener);
            }
        }

        @Override
        public void onFinished(int code, String msg, Void data) {
            // A failed install shows the message and, while the counter still allows retries,
            // stops the spinner and restores the install button.
            if (code != 0) {
                ToastUtils.show(msg);
                if (retryCounter.canRetry()) {
                    setPositiveLoading(false);
                    setPositiveButton(ResHelper.getStringId("m4399_ope_upd_install_now"),
                            installClickListener);
                }
            }
        }
    };
    private UpgradeModel upgradeInfo;
    private long lastBackPressTime = 0;

    public UpgradeDialog(@NonNull Activity activity, UpgradeModel upgradeInfo) {
        // The dialog is non-cancelable when the upgrade is forced. Back presses in that case are
        // handled entirely by onBackPressed.
        super(activity, new AbsDialog.DialogParams()
                .cancelable(!upgradeInfo.isCompel())
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .layout(ResHelper.getLayoutId("m4399_ope_upgrade_dialog_native")));
        // Stored because the traffic confirm dialog and the game box launcher both open on
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.upgradeInfo = upgradeInfo;
    }

    /**
     * Re-enables the button and replaces both its text and its listener, so each state or callback
     * fully rebinds the single positive button.
     */
    private void setPositiveButton(int res, View.OnClickListener listener) {
        TextView btPositive = (TextView) findViewById(ResHelper.getViewId("m4399_id_tv_positive"));
        btPositive.setEnabled(true);
        btPositive.setText(res);
        btPositive.setOnClickListener(listener);
    }

    /**
     * While loading, the positive button gives way to the spinner. When loading ends, the
     * spinner's drawable is cleared, and onWindowFocusChanged restarts the animation only for a
     * visible spinner.
     */
    private void setPositiveLoading(boolean loading) {
        setInvisibleUnless(ResHelper.getViewId("m4399_id_tv_positive"), !loading);
        ImageView loadingView = (ImageView) findViewById(ResHelper.getViewId("m4399_id_iv_cpb"));
        if (loading) {
            AnimUtils.startLoading(loadingView);
            setInvisibleUnless(ResHelper.getViewId("m4399_id_iv_cpb"), true);
        } else {
            setInvisibleUnless(ResHelper.getViewId("m4399_id_iv_cpb"), false);
            loadingView.setImageDrawable(null);
        }
    }

    private void runState(UpgradeStep step) {
        step.show();
    }

    private String formatLocale(String fmt, Object... args) {
        // Uses the device locale, so the decimal separator follows it: the same value may print as
        // 1.5M or 1,5M.
        return String.format(Locale.getDefault(), fmt, args);
    }

    @Override
    protected void initData() {
        // Outside touches never close the dialog, even for optional upgrades.
        setCanceledOnTouchOutside(false);

        inflateStub(ResHelper.getViewId("m4399_id_stub_positive_container"));
        // Optional upgrades get a next-time button that dismisses the dialog. Forced ones keep
        // only the positive button, given the single-button background.
        if (!upgradeInfo.isCompel()) {
            inflateStub(ResHelper.getViewId("m4399_id_stub_negative_container"));
            inflateStub(ResHelper.getViewId("m4399_id_stub_vertical_divider"));

            TextView btnAtLeft = (TextView) findViewById(ResHelper.getViewId("m4399_id_tv_negative"));
            btnAtLeft.setText(ResHelper.getStringId("m4399_ope_upd_action_next_time"));
            btnAtLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            findViewById(ResHelper.getViewId("m4399_id_tv_positive"))
                    .setBackgroundResource(ResHelper.getDrawableId
                            ("m4399_ope_support_dialog_btn_single_bg"));
        }

        // The first state needs the button stubs inflated above; AbsDialog runs initViews first.
        runState(new CheckUpdateState());
    }

    @Override
    protected void initViews() {
        // The game box entry shows only when the model's flag is set. Clicking it reports the
        // event and opens the current game through GameBoxLauncher.
        findViewById(ResHelper.getViewId("m4399_ope_id_ll_box_upgrade"))
                .setVisibility(upgradeInfo.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        findViewById(ResHelper.getViewId("m4399_ope_id_ll_box_upgrade"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateReporter.reportYxhUpdate(0x01);
                        StatsReporter.report(68);
                        new GameBoxLauncher()
                                .withTraceText(ResHelper.getStringId
                                        ("m4399_ope_upd_check_external_update_trace"))
                                .toCurrentGameDetail()
                                .openOnUi(getOwnerActivity());
                    }
                });

        // upgrade message
        TextView messageView = (TextView) findViewById(ResHelper.getViewId("m4399_ope_upd_tv_message"));
        // Html.fromHtml treats raw line breaks as spaces, so each CRLF pair becomes a <br/> tag. A
        // bare \n is not replaced.
        messageView.setText(Html.fromHtml(upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")));

        // upgrade time
        TextView timeView = (TextView) findViewById(ResHelper.getViewId("m4399_ope_upd_tv_time"));
        // dateline is already in milliseconds, because parse multiplies the server seconds by
        // 1000. It is formatted as year-month-day.
        String upgradeTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeInfo.dateline()));
        timeView.setText(ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_upd_time"),
                upgradeTime));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView loadingView = (ImageView) findViewById(ResHelper.getViewId("m4399_id_iv_cpb"));
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            // Restart the loading animation if it is showing.
            AnimUtils.startLoading(loadingView);
        }

        // Once an install-ready state has been built, every focus change rewrites the state text
        // with the downloaded size, the same text InstallReadyState.show sets. For example, an
        // upgradeSize of 15728640 bytes shows as 15.0M.
        if (downloadReady) {
            int wrap = ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_primary"));
            String apkSize = formatLocale("%.1fM", upgradeInfo.upgradeSize() / 1048576.0F);
            setText(ResHelper.getViewId("m4399_ope_upd_tv_state"), ArrayUtils.buildSpanned(ResHelper
                            .getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                            new ForegroundColorSpan(wrap)
                    }),
                    new Pair<CharSequence, CharacterStyle[]>(ResHelper.getString(ResHelper.getStringId
                            ("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{
                            new ForegroundColorSpan(wrap)
                    })
            ));
        }
    }

    @Override
    public void onBackPressed() {
        // Forced upgrade: the first press only shows a hint and records the time, and a second
        // press within 2000 ms dismisses the dialog and exits the app. Trace: presses at 0 ms and
        // 1500 ms exit, while presses at 0 ms and 2500 ms show the hint twice, the second press
        // restarting the window. The field starts at 0, so the first press always shows the hint.
        if (upgradeInfo.isCompel()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                AppUtils.exitApp(SdkFacade.getInstance().getActivity());
            } else {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Start to download.
     */
    final void startDownload() {
        StatsReporter.report(68);
        // Every call, including retries, passes the same downloadProgress instance. The progress
        // container and spinner are shown right after the request is handed over.
        UpgradeManager.download(upgradeInfo, downloadProgress);
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_progress"), true);
        setPositiveLoading(true);
    }


    /**
     * First state: shows the version title and an update-now button whose click runs the server
     * check.
     */
    private class CheckUpdateState implements UpgradeStep {

        @Override
        public void show() {
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_info"), true);
            // Clears any earlier state text; the check writes its own text in onStart.
            setText(ResHelper.getViewId("m4399_ope_upd_tv_state"), "");
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_progress"), false);

            UpgradeDialog.this.setTitle(ResHelper.getFormattedStringById(
                    ResHelper.getStringId("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            setPositiveButton(ResHelper.getStringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCheck();
                }
            });
        }

        private void startCheck() {
            // Codes 10501 and 610 are logged and bring back the button. Code 200 replaces
            // upgradeInfo with the fresh result, which must be an UpgradeModel for the cast to work.
            UpgradeManager.check(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setPositiveLoading(true);
                    setTextRes(ResHelper.getViewId("m4399_ope_upd_tv_state"), ResHelper.getStringId
                            ("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int code, String msg, UpgradeInfo upgradeInfo) {
                    if (code == 10501 || code == 610) {
                        Logger2.infoValue(msg);
                        setPositiveLoading(false);
                    } else if (code == 200) {
                        UpgradeDialog.this.upgradeInfo = (UpgradeModel) upgradeInfo;
                        // The ternary reads the callback's parameter, which shadows the field, so
                        // it tests the fresh result. Both states then read the updated field.
                        UpgradeDialog.this.runState(upgradeInfo.havePreparedFile()
                                ? new InstallReadyState(false) : new DownloadPromptState());
                    } else { // other errors.
                        ToastUtils.show(msg);
                        // Only the label changes to retry. The listener bound in show still calls
                        // startCheck, so tapping the button reruns the check.
                        setTextRes(ResHelper.getViewId("m4399_id_tv_positive"),
                                ResHelper.getStringId("m4399_action_retry"));

                        setPositiveLoading(false);
                    }
                }
            });
        }
    }

    /**
     * Second state: shows the download size and binds the download button to the traffic check.
     */
    private class DownloadPromptState implements UpgradeStep {

        /**
         * For a patch upgrade, the text shows the patch size in the primary color beside the full
         * apk size, struck through; otherwise it shows only the apk size. Example: patchSizeByte
         * 3145728 and apkSizeByte 52428800 give 3.0M and 50.0M.
         */
        private CharSequence buildSizeText() {
            String apkSize = formatLocale("%.1fM", upgradeInfo.apkSizeByte() / 1048576.0F);
            int wrap = ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_primary"));
            if (upgradeInfo.isPatchUpgrade()) {
                String patchSize = formatLocale("%.1fM", upgradeInfo.patchSizeByte() / 1048576.0F);
                return ArrayUtils.buildSpanned(ResHelper.getStringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<CharSequence, CharacterStyle[]>(patchSize,
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(wrap)

                                }),
                        new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                                new ForegroundColorSpan(wrap), new StrikethroughSpan()

                        })
                );
            }

            return ArrayUtils.buildSpanned(ResHelper.getStringId
                    ("m4399_ope_upd_fmt_apk_size"), new Pair<CharSequence, CharacterStyle[]>
                    (apkSize, new CharacterStyle[]{
                            new ForegroundColorSpan(wrap)

                    }));
        }

        @Override
        public void show() {
            UpgradeDialog.this.setTitle(ResHelper.getFormattedStringById(
                    ResHelper.getStringId("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_info"), true);
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_progress"), false);

            TextView state = (TextView) findViewById(ResHelper.getViewId("m4399_ope_upd_tv_state"));
            state.setText(buildSizeText());

            // The check's onStart left the spinner on, so it is turned off before the download
            // button returns.
            setPositiveLoading(false);
            setPositiveButton(ResHelper.getStringId("m4399_ope_upd_action_download"),
                    downloadClickListener);
        }
    }

    /**
     * Final state: shows the downloaded size and starts installation, either automatically or from
     * a button.
     */
    private class InstallReadyState implements UpgradeStep {

        private final boolean autoInstall;

        public InstallReadyState(boolean autoInstall) {
            this.autoInstall = autoInstall;

            // Building the state, not showing it, sets the flag that onWindowFocusChanged reads.
            downloadReady = true;
        }

        @Override
        public void show() {
            int title = ResHelper.getStringId("m4399_ope_upd_install_title");
            UpgradeDialog.this.setTitle(ResHelper.getFormattedStringById(title,
                    upgradeInfo.apkVersionName()));

            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_info"), true);
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_upd_ll_container_progress"), false);

            TextView state = (TextView) findViewById(ResHelper.getViewId("m4399_ope_upd_tv_state"));
            String apkSize = formatLocale("%.1fM", upgradeInfo.upgradeSize() / 1048576.0F);
            int wrap = ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_primary"));
            state.setText(ArrayUtils.buildSpanned(ResHelper.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                            new ForegroundColorSpan(wrap)

                    }),
                    new Pair<CharSequence, CharacterStyle[]>(ResHelper.getString(ResHelper.getStringId
                            ("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{
                            new ForegroundColorSpan(wrap)

                    })
            ));

            // autoInstall is true only after a finished download. In that case the spinner left on
            // by startDownload stays until install stage 5, and installation is posted to the main
            // looper one second after show.
            if (autoInstall) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.install(upgradeInfo, installProgress);
                    }
                }, 1000);
            } else {
                // Reached from the check when a prepared file exists. The spinner left on by the
                // check is turned off before the install button is offered.
                setPositiveLoading(false);
                setPositiveButton(ResHelper.getStringId("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeManager.install(upgradeInfo, installProgress);
                            }
                        });
            }
        }
    }

    /**
     * Refreshes the download speed, the completed size and the progress bar.
     */
    private class DownloadSpeedTracker {

        /**
         * Period of the repaint loop; formatSpeed's 614.4 divisor depends on exactly this
         * interval.
         */
        public static final int REFRESH_INTERVAL_MS = 600;

        /**
         * Kept as a float so currentBytes / totalBytes is a floating-point ratio rather than
         * integer division.
         */
        private final float totalBytes; // bytes
        // Views
        private final TextView speedView;
        private final TextView completedSizeView;
        private final ProgressBar progressBar;

        private long currentBytes; // bytes
        private long lastBytes; // bytes

        public DownloadSpeedTracker(long currentBytes, float totalBytes) {
            this.totalBytes = totalBytes;

            // Init views
            speedView = (TextView) findViewById(ResHelper.getViewId("m4399_ope_upd_tv_speed"));
            completedSizeView = (TextView) findViewById(ResHelper.getViewId
                    ("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResHelper.getViewId("m4399_ope_upd_progress"));

            // Starting lastBytes at the current count makes the first speed reading cover only
            // bytes received after construction.
            this.currentBytes = this.lastBytes = currentBytes;
        }

        private void updateViews() {
            speedView.setText(formatSpeed());

            completedSizeView.setText(formatLocale("%.1fM / %.1fM",
                    currentBytes / 1048576.0F,
                    totalBytes / 1048576.0F));
            // Example: 5242880 of 10485760 bytes gives 0.5 * 100 = 50. The int cast truncates, so
            // 99.9 shows as 99.
            progressBar.setProgress((int) ((currentBytes / totalBytes) * 100));
        }

        private String formatSpeed() {
            // Bytes received in one 600 ms interval, expressed as KB per second.
            float speedPerInterval = (currentBytes - lastBytes) / 614.4F;
            // 614.4 is 1024 * 0.6. Trace: 307200 bytes in one interval give 500.0 KB/S, while
            // 1228800 bytes give 2000, which is over 1024, so 2000 / 1024 prints 2.0 M/S.
            if (speedPerInterval < 1024.0F) {
                return formatLocale("%.1f KB/S", speedPerInterval);
            } else {
                return formatLocale("%.1f M/S", speedPerInterval / 1024.0F);
            }
        }

        void startRefresh() {
            // Posted through the speed view, so repaints run on the UI thread. The first run is
            // immediate, and each later run is rescheduled 600 ms after the previous one.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateViews();

                    // Must come after updateViews, so the next interval measures only the bytes
                    // that arrive after this repaint.
                    lastBytes = currentBytes;

                    // The loop ends only when currentBytes reaches totalBytes.
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setCurrentBytes(long bytes) {
            // Written on every onProgress call and read only by the refresh loop.
            currentBytes = bytes;
        }
    }

    private static class RetryCounter {

        /**
         * canRetry holds for counts 0 through 4, so five increments use up all retries.
         */
        private static final int MAX_RETRIES = 5;
        private int count;

        public boolean canRetry() {
            return count < MAX_RETRIES;
        }

        public void increment() {
            ++count;
        }
    }

    private interface UpgradeStep {
        /**
         * runState calls this once for each state it is given.
         */
        void show();
    }
}
