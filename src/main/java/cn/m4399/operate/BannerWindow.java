/*
 * Shows a caller-built view as a non-focusable panel window over the current activity, one at a
 * time: a static isShown flag is shared by all instances, so show attaches only when no banner is
 * up and otherwise queues this one in PendingWindows. dismiss removes the view, clears that flag
 * and shows the next queued banner, scheduling a 5-second auto dismiss for ones marked autoHide.
 * The setters fill in layout params and wire the positive and negative buttons, whose optional
 * countdowns tick once a second and dismiss at the end. setView has to come before the button
 * setters, and a banner can slide in from the left edge.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkFacade;

public class BannerWindow implements RouteContext {
    /**
     * Per instance: true only between a successful addView and dismiss, which keeps dismiss from
     * removing a view twice.
     */
    public boolean isAttached;
    /**
     * Set by hideAfterDelay; show then skips the default left margin, and dismiss schedules auto
     * removal when this banner is taken from the queue.
     */
    public boolean autoHide;
    /**
     * Static, so shared by every banner: show attaches at most one at a time.
     */
    private static boolean isShown;
    /**
     * Also static; written by show and reused by dismiss for the next queued banner.
     */
    private static boolean fromLeft;
    private final WindowManager.LayoutParams params;
    private View bannerView;
    private WindowManager windowManager;

    private static final long ONE_SECOND_MS = 1000;
    /**
     * Upper bound for the persisted close counter that setCloseCountdown increments.
     */
    public static final int MAX_CLOSE_COUNT = 3;
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";

    /**
     * Defaults: wrap-content size, top-start gravity and the banner animation style; show fills in
     * the rest.
     */
    private BannerWindow() {
        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.windowAnimations =
                ResHelper.getStyleId("m4399AnimBanner");
    }

    public static BannerWindow create() {
        return new BannerWindow();
    }

    /**
     * Moves the window right by an eighth of maxLength every 20 ms, first step after 10 ms, until
     * x reaches -1 or more, then snaps to targetPostX. Example: maxLength 800, target 40: x runs
     * -800, -700 … -100, 0, and 0 ≥ -1 gives 40 after eight steps.
     */
    private void slideIn(final int maxLength, final int targetPostX) {
        // Bound to the calling thread's looper, so show must run on a thread that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                params.x += maxLength / 8;
                params.x = (params.x >= -1 ? targetPostX : params.x);
                // A failed layout update is logged and the animation keeps going.
                try {
                    windowManager.updateViewLayout(bannerView, params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (params.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }

    public BannerWindow setView(View v) {
        bannerView = v;
        return this;
    }

    public BannerWindow setWindowAnimations(int windowAnimations) {
        params.windowAnimations = windowAnimations;
        return this;
    }

    public BannerWindow setGravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    public BannerWindow setWidth(int width) {
        params.width = width;
        return this;
    }

    public BannerWindow setX(int x) {
        params.x = x;
        return this;
    }

    public BannerWindow setPositiveListener(View.OnClickListener listener) {
        return setButtonListener(
                ResHelper.getViewId("m4399_ope_id_banner_action_positive"), listener);
    }

    /**
     * An empty text keeps the layout's label; the listener is set either way, null included.
     */
    public void setPositiveButton(Spanned text, View.OnClickListener listener) {
        if (bannerView != null) {
            TextView positiveView = bannerView.findViewById(
                    ResHelper.getViewId("m4399_ope_id_banner_action_positive"));
            if (positiveView != null) {
                if (!TextUtils.isEmpty(text)) {
                    positiveView.setText(text);
                }
                positiveView.setOnClickListener(listener);
            }
        }
    }

    /**
     * setView must have run, because bannerView is dereferenced here without a check. text is a
     * format string that takes the seconds and is rendered as HTML while counting.
     */
    public BannerWindow setNegativeButton(final String text, long countdown) {
        final TextView negativeView = bannerView.findViewById(
                ResHelper.getViewId("m4399_ope_id_banner_action_negative"));
        if (negativeView == null) return this;

        if (countdown > 0) {
            // Whole seconds by integer division: 5500 ms gives 5. The view shows 5, then 4, 3, 2,
            // 1 a second apart; the tick that finds 1 stops and dismisses a second later, about
            // six seconds in all. Below 1000 ms the count is 0, neither branch runs and nothing
            // auto-dismisses.
            final long seconds = countdown / ONE_SECOND_MS;
            negativeView.setText(Html.fromHtml(String.format(text, seconds)));
            final Runnable r = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        negativeView.setText(
                                Html.fromHtml(String.format(text, --remaining)));
                        negativeView.postDelayed(this, ONE_SECOND_MS);
                    } else if (remaining == 1) {
                        negativeView.removeCallbacks(this);
                        dismissAfter(ONE_SECOND_MS);
                    }
                }
            };
            negativeView.postDelayed(r, ONE_SECOND_MS);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the ticking before dismissing; a dismissAfter already posted by the
                    // last tick stays queued, and dismiss then returns early because the banner is
                    // detached.
                    negativeView.removeCallbacks(r);
                    dismiss();
                }
            });
        } else {
            // Without a countdown the text is shown as is, neither formatted nor parsed as HTML.
            negativeView.setText(text);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * Same countdown as setNegativeButton but with the close-count string resource; there is no
     * branch for a zero countdown, so it shows 0 and never auto-dismisses.
     */
    public BannerWindow setCloseCountdown(long countdown, final boolean removable) {
        final TextView negativeView = bannerView.findViewById(
                ResHelper.getViewId("m4399_ope_id_banner_action_negative"));
        if (negativeView != null) {
            final long seconds = countdown / ONE_SECOND_MS;
            negativeView.setText(
                    ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_close_count"),
                            seconds));
            final Runnable r = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        negativeView.setText(
                                ResHelper.getFormattedStringById(
                                        ResHelper.getStringId("m4399_ope_close_count"), --remaining)
                        );
                        negativeView.postDelayed(this, ONE_SECOND_MS);
                    } else if (remaining == 1) {
                        negativeView.removeCallbacks(this);
                        dismissAfter(ONE_SECOND_MS);
                    }
                }
            };
            negativeView.postDelayed(r, ONE_SECOND_MS);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a removable banner counts closes, and the persisted counter stops at
                    // MAX_CLOSE_COUNT: 0, 1, 2, 3, then stays at 3.
                    if (removable && Prefs.getInt(CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                        Prefs.putInt(CLOSE_COUNTER_KEY, Prefs.getInt(CLOSE_COUNTER_KEY, 0) + 1);
                    }
                    negativeView.removeCallbacks(r);
                    dismiss();
                }
            });
        }
        return this;
    }

    public BannerWindow setButtonListener(int id, View.OnClickListener listener) {
        if (bannerView != null) {
            View view = bannerView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    @SuppressLint("WrongConstant")
    public BannerWindow show(boolean left) {
        // Any exception is logged and this banner returned; one thrown before the flags are set
        // leaves isShown and isAttached false and nothing queued.
        try {
            // Assigns the static field, so the direction also applies to the next queued banner
            // that dismiss shows.
            this.fromLeft = left;
            Activity activity = SdkFacade.getInstance().getActivity();
            if (bannerView == null) return this;

            if (!PackageChecker.isActivityAlive(activity)) return this;

            // Looked up on every call and kept for dismiss and slideIn.
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (!isShown) {
                if (windowManager != null) {
                    // A panel tied to the activity's decor window token, so it belongs to that
                    // activity's window; not focusable, so key focus stays with the activity.
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    params.format = PixelFormat.TRANSLUCENT;
                    params.token = activity.getWindow().getDecorView().getWindowToken();
                    int maxWidth =
                            ((Context) activity).getResources().getDimensionPixelOffset(
                                    ResHelper.getDimenId("m4399_ope_banner_width"));
                    // A caller-set x wins; an x still at 0 on a banner without autoHide gets the
                    // default left margin.
                    if (params.x == 0 && !autoHide) {
                        params.x = ((Context) activity).getResources().getDimensionPixelOffset(
                                ResHelper.getDimenId("m4399_ope_banner_margin_left"));
                    }
                    // Captured before the off-screen start so slideIn knows where to stop.
                    final int targetPostX = params.x;
                    if (fromLeft) {
                        params.x = -maxWidth;
                    }
                    // The vertical offset reuses the left-margin dimension; in portrait it also
                    // adds the status bar height when a notch is reported and on one specific
                    // device model.
                    params.y = ((Context) activity).getResources().getDimensionPixelOffset(
                            ResHelper.getDimenId("m4399_ope_banner_margin_left"));
                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        if (NotchCompat.getNotchHeight() != 0) {
                            params.y += NotchCompat.getStatusBarHeight((Context) activity);
                        } else if (DeviceInfo.model.equals("ZTE A7000")){
                            params.y += NotchCompat.getStatusBarHeight((Context) activity);
                        }
                    }
                    // A timestamped title keeps each added window's title distinct.
                    params.setTitle("BannerNotification:" + System.currentTimeMillis());
                    windowManager.addView(bannerView, params);
                    if (fromLeft) {
                        slideIn(maxWidth, targetPostX);
                    }
                    isShown = true;
                    isAttached = true;
                }
            } else {
                // Queued while another banner is up; dismissing the current one shows it.
                PendingWindows.getInstance().add(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    // Shows the banner after the delay and marks it for automatic dismissal
    public BannerWindow hideAfterDelay(long delay) {
        // Set at once, so show skips the default margin; show(false) also resets the shared slide
        // direction, and no dismissal is scheduled here, only when dismiss takes this banner from
        // the queue.
        autoHide = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, delay);
        return this;
    }

    public BannerWindow dismiss() {
        // Only an attached banner goes on. The shared flag is cleared before polling, so the
        // queued banner can attach in its own show call.
        if (!isAttached) {
            return this;
        }
        if (windowManager != null && bannerView != null) {
            try {
                windowManager.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isShown = false;
        isAttached = false;

        final BannerWindow next = PendingWindows.getInstance().poll();
        if (next != null) {
            next.show(fromLeft);
            // An autoHide banner taken from the queue gets 5000 ms; the isAttached test skips it
            // if it was already closed.
            if (next.autoHide) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.isAttached) {
                            next.dismiss();
                        }
                    }
                }, 5000);
            }
        }
        return this;
    }

    public BannerWindow dismissAfter(long delay) {
        // Posts to the main looper whatever the calling thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
        return this;
    }

    public void dismissAll() {
        // Clearing the queue first stops dismiss from promoting a waiting banner.
        PendingWindows.getInstance().clear();
        dismiss();
    }
}
