/*
 * Base for web pages hosted in OperateActivity, shown either as a corner panel or full screen
 * according to the static fullScreen flag. In portrait, non-full-screen mode it applies the
 * slide-in and slide-out bottom animations when created and when finished. After the view is
 * created, it exposes an "accountAction" JavaScript interface and registers a receiver that
 * finishes the activity on the close broadcast. Taps on the parent layout send that broadcast. The
 * receiver is unregistered in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

public class BaseCornerFragment extends HtmlFullScreenFragment {
    /**
     * Static, so one value governs layout, animations and isFullscreen for every instance of every
     * subclass until it is changed.
     */
    protected static boolean fullScreen;

    @Keep
    static public class AccountActionJsInterface {
        @JavascriptInterface
        public void kickOut(String message) {
            try {
                JSONObject messageJson = new JSONObject(message);
                AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(),
                        606,
                        messageJson.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver closeReceiver;

    protected static void openPage(final Activity activity,
                                   final Class<? extends HtmlFragment> targetClz,
                                   final int requestStyle,
                                   final int requestCode,
                                   final String title,
                                   final String url) {
        // Starts the fragment in a container with requestCode, so the opening activity can receive
        // a result.
        HtmlFragment.newBuilder()
                .setFragmentClass(targetClz)
                .setTitle(title)
                .setProgressStyle(requestStyle)
                .setEntryUrl(url)
                .startInContainer(activity, requestCode, OperateActivity.class);
    }

    private void registerCloseReceiver(@NonNull final Activity activity) {
        // Any close broadcast finishes this page, including the one closeToGame sends from this
        // same fragment.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finishActivity();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Registered on the activity, so it must be unregistered on that same activity, which
        // onDestroy does.
        activity.registerReceiver(closeReceiver, CloseCenterHelper.closeActionFilter());
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom animation applies only in portrait when not full screen; onFinish checks the
        // same condition.
        if ((getActivity() != null) && OperateCenter.getInstance().getConfig().isPortrait()
                && !fullScreen) {
            getActivity().overridePendingTransition(ResHelper.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResHelper.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }

        // The transition is overridden before super.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");

        makeTranslucent(getActivity());
        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }

        RelativeLayout mRlParent = (RelativeLayout) findView(ResHelper.getViewId("m4399_ope_id_rl_parent"));
        mRlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the content sends the close broadcast, which the receiver above
                // turns into finishing this page.
                closeToGame();
            }
        });
        CloseCenterHelper.applyLayout(getActivity(), mRlParent, fullScreen);
    }

    protected void closeToGame() {
        if (getActivity() == null) {
            return;
        }

        CloseCenterHelper.sendCloseBroadcast(getActivity());
    }

    @Override
    protected boolean isFullscreen() {
        return fullScreen;
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering keeps a second onDestroy pass from unregistering
        // twice.
        if ((closeReceiver != null) && (getActivity() != null)) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onFinish() {
        super.onFinish();

        // The inverse of the onCreate condition: landscape or full-screen pages finish with the
        // default transition.
        if ((getActivity() == null) || !OperateCenter.getInstance().getConfig().isPortrait()
                || fullScreen) {
            return;
        }

        getActivity().overridePendingTransition(ResHelper.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                ResHelper.getAnimId("m4399_ope_dialog_slide_out_bottom"));
    }
}
