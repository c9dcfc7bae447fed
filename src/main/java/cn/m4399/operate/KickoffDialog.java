/*
 * Shows a confirm dialog that counts down and, when it reaches zero or its button is pressed,
 * sends the close broadcast and hides the floating view. showOnce is the guarded entry point: a
 * static flag set after show and cleared by the dismiss listener keeps a second dialog from
 * opening while one is up. initData starts a CountdownTicker that rewrites the positive-button
 * label once per second, and dismiss stops it by clearing the label's handler queue.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    /**
     * Read and set only in synchronized showOnce and cleared by the dismiss listener.
     */
    private static boolean sShowing = false;

    private final int countdownSeconds;
    private final String title;

    static synchronized void showOnce(String title, String btn, int waitSecs) {
        Activity activity = SdkFacade.getInstance().getActivity();
        // Nothing is shown while the current activity is not alive or another kickoff dialog is
        // up.
        if (!PackageChecker.isActivityAlive(activity) || sShowing) {
            return;
        }

        Dialog dialog = new KickoffDialog(activity, title, btn, waitSecs);
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowing = false;
            }
        });
        dialog.show();
        sShowing = true;
    }

    private CountdownTicker ticker;

    public KickoffDialog(final Activity activity, String title, String btn, int waitSecs) {
        super(activity, new AbsDialog.DialogParams().title(title).negativeButton(btn,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes at once: broadcast from the constructor's activity,
                        // floating view hidden, dialog dismissed.
                        CloseCenterHelper.sendCloseBroadcast(activity);
                        AccountManager.setFloatingVisible(false);
                        dialog.dismiss();
                    }
                }));
        // The title field holds the button text, which is the first argument of the countdown
        // format.
        this.title = btn;
        countdownSeconds = waitSecs;
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Stopping first removes any queued tick so none runs after dismissal.
        ticker.stop();
        super.dismiss();
    }

    @Override
    protected void initData() {
        super.initData();
        // The positive-button view serves as the countdown label.
        TextView countdown = (TextView) findViewById(ResHelper.getViewId("m4399_id_tv_positive"));
        ticker = new CountdownTicker(countdown);
        ticker.start();
    }

    private class CountdownTicker {
        private final TextView label;
        private int remainingSeconds;

        CountdownTicker(TextView countdown) {
            label = countdown;
            remainingSeconds = countdownSeconds;
        }

        void start() {
            final int fmtId = ResHelper.getStringId("m4399_ope_init_kickoff_fmt");
            label.setText(ResHelper.getFormattedStringById(fmtId, new Object[]{title, remainingSeconds}));
            label.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: with 5 the label reads 5 at once, then 4, 3, 2, 1 at one-second
                    // steps; when the count reaches 0, five seconds after start, the dialog
                    // dismisses. A start value of 0 or less goes negative on the first tick, so
                    // neither branch runs and the dialog stays.
                    if (--remainingSeconds > 0) {
                        label.setText(ResHelper.getFormattedStringById(fmtId, new Object[]{title, remainingSeconds}));
                        label.postDelayed(this, 1000L);
                    } else if (remainingSeconds == 0) {
                        dismiss();
                        // On timeout the broadcast goes through the facade's current activity, not
                        // the constructor's.
                        CloseCenterHelper.sendCloseBroadcast(SdkFacade.getInstance().getActivity());
                        AccountManager.setFloatingVisible(false);
                    }
                }
            }, 1000L);
        }

        void stop() {
            Handler handler = label.getHandler();
            if (null != handler) {
                // Passing null clears everything queued on the label's handler, including the
                // pending tick; with no handler attached nothing is removed.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
