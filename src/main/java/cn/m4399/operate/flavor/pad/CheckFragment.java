/*
 * Drives a three-step check screen shown before play on a pad: network connected, game box app
 * installed at a recent enough version, and game paid. Each step is an int array in the static
 * steps table. refreshStatus, run on each resume, rewrites those arrays and calls refreshStep to
 * repaint the matching row. Putting step 3 into the checking state launches the paid check
 * activity. Its answer returns in onActivityResult, which either shows a failure with an action
 * or, when paid, starts ReportPoller and collapses the card; VerifyAnimListener and
 * VerifyDoneRunnable then report success and close the activity.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Each row is {step number, title string id, action string id, state}. The number is 1-based
     * and equals the row's child index plus one. An action id of 0 keeps the layout's own text.
     * State 3 is failed, 0 is done, STATE_DISABLED is greyed out, and any other value (2 here)
     * means checking.
     */
    private static int[][] steps;
    /**
     * True while the spinner runs and a paid check is outstanding; it keeps refreshStep from
     * launching a second check until onActivityResult clears it.
     */
    private boolean spinning;
    /**
     * Result code of the last paid check, or STATE_DISABLED when none is known; it decides what
     * step 3's action does and whether refreshStatus re-runs the check.
     */
    private int lastResult = PaidChecker.STATE_DISABLED;
    private NetworkCheck networkReceiver;

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout container = (RelativeLayout) findView(ResHelper.getViewId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Requested orientation 1 is SCREEN_ORIENTATION_PORTRAIT, so portrait gets a 304dp card
        // and landscape 404dp; when the activity is not alive the params are written back
        // unchanged.
        if (PackageChecker.isActivityAlive(getActivity()))
            params.width = (OperateCenter.getInstance().getConfig().isPortrait()
                    || getActivity().getRequestedOrientation() == 1) ?
                    ResHelper.dpToPx(304) : ResHelper.dpToPx(404);
        container.setLayoutParams(params);

        initSteps();

        // Listen to network and package changes to refresh steps.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        // Registration is skipped for a dead activity, and onDestroy applies the same test before
        // unregistering.
        if (PackageChecker.isActivityAlive(getActivity()))
            getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Rows must be added in step order 1, 2, 3, because addStep appends a child and bindStepView
     * finds it again at index step[0] - 1.
     */
    private void initSteps() {
        steps = new int[][]{
                new int[]{1, ResHelper.getStringId("m4399_pad_connect_network"), 0, -1},
                new int[]{2, ResHelper.getStringId("m4399_pad_install_game_box"), 0, -1},
                new int[]{3, ResHelper.getStringId("m4399_pad_purchased"), 0, -1},
        };

        addStep(steps[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openSettings(CheckFragment.this.getContext());
            }
        });
        addStep(steps[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshStatus sets the upgrade text only when it found an outdated box, so
                // download is true for an upgrade and false for a fresh install.
                boolean download = steps[1][2] == ResHelper.getStringId("m4399_pad_upgrade_now");
                new GameLauncher().launchGameBox(CheckFragment.this.getActivity(),
                        download,
                        ResHelper.getStringId("m4399_ope_game_box_from_pad"));
            }
        });
        addStep(steps[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PackageChecker.isNetworkAvailable()) {
                    ToastUtils.show(ResHelper.getStringId("m4399_network_error_no_connection"));
                    return;
                }

                // Acts on the stored check result: login and purchase open the matching box pages,
                // and an upgrade result re-enters the checking state, which starts a new check;
                // any other result does nothing here.
                if (lastResult == PaidChecker.RESULT_LOGIN_REQUIRED) {
                    PaidChecker.openLogin(getContext());
                } else if (lastResult == PaidChecker.RESULT_PURCHASE_REQUIRED) {
                    PaidChecker.openGameDetail(getContext());
                } else if (lastResult == PaidChecker.RESULT_UPGRADE) {
                    steps[2][3] = 2;
                    refreshStep(steps[2]);
                }
            }
        });
    }

    /**
     * Repaints a row from its state. The defaults give the checking look, with the spinner shown
     * and the action hidden. State 3 shows the action in the error colour and hides the spinner
     * and ok icon; state 0 uses the primary colour and shows the ok icon; STATE_DISABLED only
     * greys the title.
     */
    private void refreshStep(int[] step) {
        int boxbg = ResHelper.getColorId("m4399_pad_color_white_dedede");
        int title = ResHelper.getColorId("m4399_pad_color_black_de000000");
        int progress = View.VISIBLE, error = View.VISIBLE, normal = View.GONE;

        if (step[3] == 3) {
            title = boxbg = ResHelper.getColorId("m4399_ope_color_ff5b45");
            progress = View.GONE;
            normal = View.VISIBLE;
            error = View.GONE;
        } else if (step[3] == 0) {
            title = boxbg = ResHelper.getColorId("m4399_ope_color_primary");
            progress = View.GONE;
        } else if (step[3] == PaidChecker.STATE_DISABLED) {
            title = ResHelper.getColorId("m4399_pad_color_gray_40000000");
            progress = View.GONE;
        }

        LinearLayout items = (LinearLayout) findView(ResHelper.getViewId("m4399_pad_id_ll_item"));
        View view = bindStepView(items, step);
        ((GradientDrawable) view.findViewById(ResHelper.getViewId("m4399_pad_tv_step"))
                .getBackground()).setColor(getResources().getColor(boxbg));
        ((TextView) view.findViewById(ResHelper.getViewId("m4399_pad_tv_title")))
                .setTextColor(getResources().getColor(title));
        view.findViewById(ResHelper.getViewId("m4399_pad_tv_set_action"))
                .setVisibility(normal);
        View progressvew = view.findViewById(ResHelper.getViewId("m4399_pad_progress"));
        progressvew.setVisibility(progress);

        // Disabled rows leave the ok icon and any running animation as they were.
        if (step[3] != PaidChecker.STATE_DISABLED) {
            if (progress == View.GONE) {
                view.findViewById(ResHelper.getViewId("m4399_pad_iv_ok")).setVisibility(error);
                progressvew.clearAnimation();
            } else if (!spinning) {
                Animation rotate = AnimationUtils.loadAnimation(getContext(),
                        ResHelper.getAnimId("m4399_ope_rotate_refresh"));
                progressvew.startAnimation(rotate);
                PaidChecker.startPaidCheck(this);
                spinning = true;
            }
        }
    }

    /**
     * Inflates a new row, appends it to the list and wires its action text to the listener; the
     * row's content comes from bindStepView.
     */
    private void addStep(int[] step, View.OnClickListener clickListener) {
        LinearLayout itemsLayout = (LinearLayout) findView(ResHelper.getViewId("m4399_pad_id_ll_item"));
        itemsLayout.addView(AppContext.inflate(ResHelper.getLayoutId("m4399_pad_flow_item")));

        bindStepView(itemsLayout, step).findViewById(ResHelper.getViewId("m4399_pad_tv_set_action"))
                .setOnClickListener(clickListener);

        // The last step has no connecting line.
        if (step[0] == 3)
            itemsLayout.getChildAt(step[0] - 1)
                    .findViewById(ResHelper.getViewId("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
    }

    private View bindStepView(LinearLayout items, int[] step) {
        View stepView = items.getChildAt(step[0] - 1);
        ((TextView) stepView.findViewById(ResHelper.getViewId("m4399_pad_tv_step")))
                .setText(String.valueOf(step[0]));
        TextView title = (TextView) stepView.findViewById(ResHelper.getViewId("m4399_pad_tv_title"));
        final int width;
        // Title width uses the same portrait test as initViews: 126dp in portrait, 172dp
        // otherwise.
        if (OperateCenter.getInstance().getConfig().isPortrait()
                || getActivity().getRequestedOrientation() == 1) {
            width = ResHelper.dpToPx(126);
        } else {
            width = ResHelper.dpToPx(172);
        }
        title.setMaxWidth(width);
        title.setText(step[1]);
        TextView action = (TextView) stepView.findViewById(ResHelper.getViewId("m4399_pad_tv_set_action"));
        if (step[2] != 0) action.setText(step[2]);

        // The step line is shown for any state other than STATE_DISABLED.
        if (step[3] == PaidChecker.STATE_DISABLED)
            items.getChildAt(step[0] - 1).findViewById(ResHelper.getViewId("m4399_pad_line"))
                    .setVisibility(View.GONE);
        else
            items.getChildAt(step[0] - 1).findViewById(ResHelper.getViewId("m4399_pad_line"))
                    .setVisibility(View.VISIBLE);

        return stepView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code, so the next checking state can launch a fresh check.
        spinning = false;

        switch (requestCode) {
            // Failure with a retry action is the default, and a missing data intent keeps it.
            case PaidChecker.REQUEST_CODE_CHECK_PAID:
                steps[2][1] = ResHelper.getStringId("m4399_pad_failure");
                steps[2][2] = ResHelper.getStringId("m4399_pad_retry");
                steps[2][3] = 3;
                if (data == null) {
                    refreshStep(steps[2]);
                    return;
                }

                // A missing result extra reads as 0, which matches no RESULT_ constant, so the
                // failure text stays. For example, result 2 swaps in the not-purchased title and
                // the purchase-now action.
                lastResult = data.getIntExtra("result", 0);
                if (lastResult == PaidChecker.RESULT_PAID) {
                    // When paid, startVerify marks step 3 done, so the failure values set above
                    // are overwritten before any repaint.
                    startVerify(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                    return;
                } else if (lastResult == PaidChecker.RESULT_LOGIN_REQUIRED) {
                    steps[2][1] = ResHelper.getStringId("m4399_pad_un_login");
                    steps[2][2] = ResHelper.getStringId("m4399_pad_login_now");
                } else if (lastResult == PaidChecker.RESULT_PURCHASE_REQUIRED) {
                    steps[2][1] = ResHelper.getStringId("m4399_pad_un_purchase");
                    steps[2][2] = ResHelper.getStringId("m4399_pad_purchase_now");
                }
                steps[2][3] = 3;
                refreshStep(steps[2]);
                break;
            default:
                break;
        }
    }

    /**
     * Marks step 3 done, then 500 ms later starts the poller and the collapse animation from the
     * verify layout's message queue.
     */
    private void startVerify(final String url, final String uid) {
        // Polling starts once the verify layout has been shown.
        final ReportPoller poller = new ReportPoller();
        poller.setReportUrl(url);
        poller.setUid(uid);

        steps[2][1] = ResHelper.getStringId("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        refreshStep(steps[2]);

        View root = (View) findView(ResHelper.getViewId("m4399_pad_verify_layout"));
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                poller.startPolling(getContext());
                collapseVerifyLayout();
            }
        }, 500L);
    }

    private void collapseVerifyLayout() {
        final RelativeLayout mRotoLayout = (RelativeLayout) findView(ResHelper.getViewId("m4399_pad_verify_layout"));
        // The height measured at the moment of the call is the animation's start value.
        final int originHeight = mRotoLayout.getMeasuredHeight();
        // Falls back to a fixed density when the fragment is detached, because getResources needs
        // an attached fragment.
        float scale = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        // Converts 74dp to pixels with rounding; for example, density 2.0 gives 74 * 2 + 0.5 =
        // 148.5, which truncates to 148.
        int targetHeight = (int) (74.f * scale + 0.5f);
        ValueAnimator animator = ValueAnimator.ofInt(originHeight, targetHeight);
        animator.setDuration(500);
        animator.addListener(new VerifyAnimListener(this, mRotoLayout));
        // Each frame writes the animated int into the layout height, shrinking the card from its
        // full height to the target.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = mRotoLayout.getLayoutParams();
                int val = (Integer) animation.getAnimatedValue();
                params.height = val;
                mRotoLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-evaluates every step, which covers coming back from settings, from the
        // box install, or from the paid check.
        refreshStatus();
    }

    /**
     * When orientation supported since 6.3.0.37, adjust orientation to portrait mandatory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced only when a box is installed and its version name sorts below
        // MIN_ORIENTATION_VERSION; with no box the orientation is left alone.
        if (!TextUtils.isEmpty(AppUtils.fetchGameCenterVersionName())
                && AppUtils.fetchGameCenterVersionName().compareTo(PaidChecker.MIN_ORIENTATION_VERSION) < 0) {
            setOrientation(Configuration.ORIENTATION_PORTRAIT);
            NotchCompat.adjustActivity(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forgetting the result on pause lets the next resume start a new check. A paid check
        // result is delivered to onActivityResult before onResume, so that resume still sees it.
        lastResult = PaidChecker.STATE_DISABLED;
    }

    @Override
    public boolean interceptBackPress() {
        // Returns true so the press counts as handled, after passing the SDK's activity to
        // AppUtils.exitApp.
        AppUtils.exitApp(SdkFacade.getInstance().getActivity());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration test in initViews.
        if (PackageChecker.isActivityAlive(getActivity()))
            getActivity().unregisterReceiver(networkReceiver);
    }

    /**
     * Recomputes the rows top down; when the network is down only step 1 is repainted, and steps 2
     * and 3 keep their last look.
     */
    void refreshStatus() {
        // Network status
        if (!PackageChecker.isNetworkAvailable()) {
            steps[0][1] = ResHelper.getStringId("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            refreshStep(steps[0]);
        } else {
            // Network connected now.
            steps[0][1] = ResHelper.getStringId("m4399_pad_connected_network");
            steps[0][3] = 0;
            refreshStep(steps[0]);

            // 2. Check the version name of the installed game-box.
            String gbVersionName = AppUtils.fetchGameCenterVersionName();
            if (!TextUtils.isEmpty(gbVersionName)
                    && gbVersionName.compareTo(PaidChecker.MIN_BOX_VERSION) >= 0) {
                // the game-box has been installed
                steps[1][1] = ResHelper.getStringId("m4399_pad_installed_game_box");
                steps[1][3] = 0;
                refreshStep(steps[1]);

                // 3. Query whether the game has been paid, unless a result is already known.
                if (lastResult == PaidChecker.STATE_DISABLED) {
                    // State 2 makes refreshStep start the spinner and the paid check.
                    steps[2][3] = 2;
                    refreshStep(steps[2]);
                }
            } else {
                // An empty version name means no box is installed; a non-empty but older one needs
                // an upgrade.
                boolean boxNotInstalled = TextUtils.isEmpty(gbVersionName);
                steps[1][1] = (boxNotInstalled) ?
                        ResHelper.getStringId("m4399_pad_not_installed_game_box") :
                        ResHelper.getStringId("m4399_pad_game_box_version_is_lower");
                steps[1][2] = (boxNotInstalled) ? ResHelper.getStringId("m4399_pad_install_now") :
                        ResHelper.getStringId("m4399_pad_upgrade_now");
                steps[1][3] = 3;
                refreshStep(steps[1]);

                // Cancel the pay check.
                steps[2][1] = ResHelper.getStringId("m4399_pad_purchased");
                // Step 3 returns to its initial title and greyed state, and bindStepView hides its
                // line.
                steps[2][3] = PaidChecker.STATE_DISABLED;
                refreshStep(steps[2]);
            }
        }
    }
}
