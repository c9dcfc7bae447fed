/*
 * Shows a full-screen customer service web page that resizes its container to follow the soft
 * keyboard and asks for confirmation before closing. initViews locks the orientation named by
 * HtmlFullScreenFragment54.orientation, exposes a "customerService" JavaScript object that opens
 * links externally, and routes the navigation bar's return button to interceptBackPress. It also
 * puts a global layout listener on the activity's fragment container, so every layout pass can
 * reset the container height. onResume clears the cached navigation bar height so that it is
 * measured again.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;

import org.json.JSONObject;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {
    private View contentView;
    /**
     * Visible frame height from the last adjustment; a layout pass that finds the same height does
     * nothing.
     */
    private int previousHeight;
    private FrameLayout.LayoutParams contentParams;
    /**
     * -1 means the height has not been measured yet; getNavigationBarHeight fills it in lazily,
     * and onResume resets it.
     */
    private int navigationBarHeight = -1;

    /**
     * Set in initViews and used to report how long the page was open when the user confirms
     * closing.
     */
    private long openTime;

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        super.initViews();
        openTime = System.currentTimeMillis();
        String orientation = HtmlFullScreenFragment54.orientation;
        if ("port".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        webView.addJsInterface(new CustomerServiceInterface(), "customerService");
        webView.appendUserAgent("Uid/" + SdkFacade.getInstance().getUser().uid);
        View view = findView(ResHelper.getViewId("m4399_navigation_bar"));
        if (view != null) {
            NavigationBar navigationBar = new NavigationBar(view);
            navigationBar.setReturnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interceptBackPress();
                }
            });
        }
        initContentView();
    }

    @Override
    protected boolean isFullscreen() {
        return true;
    }

    /**
     * Does nothing when the activity is not alive or has no such container; contentView then stays
     * null, and onResume skips its layout request.
     */
    public void initContentView() {
        if (PackageChecker.isActivityAlive(getActivity())) {
            contentView = ((Activity) getActivity())
                    .findViewById(ResHelper.getViewId("m4399_ope_fragment_container"));
            if (contentView != null) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                adjustForKeyboard();
                            }
                        });
                contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            }
        }
    }

    /**
     * Example: a root height of 2000 and a visible frame of 1200 give a keypad of 800 > 500, so
     * the container becomes 1200 tall. Once the keyboard closes, a visible frame of 1900 gives 100
     * ≤ 500, so the height becomes 2000, or 2000 minus the navigation bar.
     */
    private void adjustForKeyboard() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom - r.top;
        if (visibleHeight != previousHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int keypadHeight = screenHeight - visibleHeight;
            // A difference larger than a quarter of the root height is treated as the keyboard;
            // smaller differences come from the system bars.
            if (keypadHeight > screenHeight / 4) {
                // 键盘弹出，只保留可见区域高度
                contentParams.height = screenHeight - keypadHeight;
            } else if (PackageChecker.isActivityAlive(getActivity())) {
                // 键盘关闭后，有导航栏背景且不是横屏时扣除导航栏高度
                if (((Activity) getActivity()).findViewById(android.R.id.navigationBarBackground) != null
                        && ((Activity) getActivity()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && (((Activity) getActivity()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                        || OperateCenter.getInstance().getConfig().isPortrait())) {
                    // The navigation bar is subtracted only when the activity has a navigation bar
                    // background, is not requested landscape, and either does not follow the
                    // activity behind it or is configured portrait.
                    contentParams.height = screenHeight - getNavigationBarHeight();
                } else {
                    contentParams.height = screenHeight;
                }
            }

            // The layout request runs even when the activity is gone and the height was left as it
            // was; previousHeight is updated so the same frame is not handled twice.
            contentView.requestLayout();
            previousHeight = visibleHeight;
        }
    }

    private int getNavigationBarHeight() {
        if (navigationBarHeight == -1)
            navigationBarHeight = NavigationBarUtils.getNavBarHeight(false, getContext());
        return navigationBarHeight;
    }

    @Override
    public void onResume() {
        //重新获取导航栏高度并刷新布局
        navigationBarHeight = -1;
        // Asks for a fresh layout after the cache reset; adjustForKeyboard reads the navigation
        // bar height again only on a pass where the visible height changed.
        if (contentView != null) {
            contentView.requestLayout();
        }
        super.onResume();
    }

    /**
     * Always returns true, so the back press is consumed; the page closes only through the
     * dialog's confirm button.
     */
    @Override
    public boolean interceptBackPress() {
        //客服直接关闭时，上报
        new ConfirmDialog(getActivity(), new AbsDialog.DialogParams().negativeButton(
                ResHelper.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                webView.loadUrl("javascript:window.IM.SDKServer.closeByWindow()");
                try {
                    // The open time in milliseconds is sent as a string, e.g. {"duration":"5300"};
                    // a JSON error is only printed, so finishActivity still runs.
                    JSONObject params = new JSONObject();
                    long duration = System.currentTimeMillis() - openTime;
                    params.put("duration", String.valueOf(duration));
                    StatsReporter.reportEvent(99, params.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finishActivity();
            }
        }
        ).message(ResHelper.getStringId("m4399_ope_customer_54_return_title")).positiveButton(
                ResHelper.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })).show();
        return true;
    }

    @Keep
    private class CustomerServiceInterface {
        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                // Failures, such as no activity being able to handle the intent, are printed and
                // swallowed, so the JavaScript call returns normally.
                e.printStackTrace();
            }
        }
    }
}
