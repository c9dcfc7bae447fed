/*
 * Hosts the user center web page in a dialog and pushes native events into it as named opeApi JS
 * calls. show() adds the SDK observer, a close receiver, the network monitor, a rotation listener
 * and a local video receiver, and dismiss() removes each one, so the two methods must stay paired.
 * isAtEntryPage combines the WebView's entry URL with the entryLoaded flag, which the JS interface
 * callback sets and showErrorView clears. That result drives back-key handling and the
 * onFirstOpenWindow notice. Video control injects script that targets the element with id
 * thread_video, using evaluateJs on KitKat and later and a javascript: URL on older releases.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.WebViewLifecycleHelper;
import cn.m4399.operate.extension.fab.FabPrefs;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;

import java.util.Observable;
import java.util.Observer;

/**
 * Hold webview of user center.
 */

public class UserCenterDialog extends HtmlDialog implements Observer {
    /**
     * Created once in the constructor so the same instance is registered in show() and
     * unregistered in dismiss().
     */
    private final VideoActionBroadcastReceiver videoReceiver;
    private final String entryUrl2;
    /**
     * When true, show() tells the page the screen changed through opeApi.onChangeScreen.
     */
    private final boolean orientationChanged;
    private DialogWindowHelper.DisplayRotationListener displayListener;
    // Receiver registered to close this window
    private BroadcastReceiver userCenterReceiver;
    /**
     * While false, the page receives opeApi.onFirstOpenWindow, sent from show() or from the JS
     * interface callback depending on whether the entry page is already loaded.
     */
    private boolean firstOpen;
    /**
     * True only after the JS interface reports the entry page ready; cleared again by
     * showErrorView.
     */
    private boolean entryLoaded;
    private WebViewLifecycleHelper lifecycleHelper;

    public UserCenterDialog(
            @NonNull Activity activity, String entryUrl, String entryUrl2, boolean maybeFirstOpen, boolean orientationChanged) {
        // A width of -1 is the platform's MATCH_PARENT, so the dialog spans the full window width.
        super(activity, entryUrl, 2, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_uc_dialog"))
                .width(-1)
                .animation(ResHelper.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .theme(ResHelper.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        setOwnerActivity(activity);
        this.entryUrl2 = entryUrl2;
        this.firstOpen = maybeFirstOpen;
        this.orientationChanged = orientationChanged;
        videoReceiver = new VideoActionBroadcastReceiver();
    }

    private void checkRedDot() {
        // Runs once per chrome client, when page progress first goes above 99; a failed request is
        // ignored and no red dot is shown.
        new ComplaintApi().requestComplaintInfo(new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (!result.success()) {
                    return;
                }

                String id = result.data().getJson().optString("id");

                FabPrefs prefs = new FabPrefs();
                // 存在消息 ID 不同，调用显示小红点
                if (!prefs.isSameNewMsg(id)) {
                    webView.callJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    /**
     * 用户中心窗口其他区域点击关闭窗口
     */
    private void bindTouchDismiss() {
        // Both distances are measured once, when the listener is bound, and are not recomputed
        // inside onTouch.
        final int mRightDistance = DialogWindowHelper.computeWindowDimension(getWindow(), "right");
        final int mBottomDistance = DialogWindowHelper.computeWindowDimension(getWindow(), "height");

        final View webView = findViewById(ResHelper.getViewId("m4399_native_webview"));
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        // In portrait a tap below the top (height minus bottom distance) region
                        // closes; e.g. view height 1000 and mBottomDistance 300 close on any y
                        // above 700.
                        if (y > v.getHeight() - mBottomDistance) {
                            SdkFacade.getInstance().getFabController().closeUserCenter();
                        }
                    } else {
                        // In landscape a tap left of (width minus right distance) closes; e.g.
                        // width 1000 and mRightDistance 400 close on any x below 600.
                        if (x < v.getWidth() - mRightDistance) {
                            SdkFacade.getInstance().getFabController().closeUserCenter();
                        }
                    }
                }

                // Returning false leaves the touch unconsumed, so the WebView still handles taps
                // that also close the window.
                return false;
            }
        });
    }

    private void setVideoMuted(boolean muted) {
        // %b renders the boolean as true or false in the script.
        String jsStatement =
                String.format("{document.getElementById('thread_video').muted = %b;}", muted);
        evaluateJs(jsStatement);
    }

    private void playVideo() {
        evaluateJs("{document.getElementById('thread_video').play();}");
    }

    private void pauseVideo() {
        evaluateJs("{document.getElementById('thread_video').pause();}");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the dialog window already exists.
        DialogWindowHelper.applyFullScreenFlags(getWindow());
    }

    @Override
    protected void initViews() {
        super.initViews();
        // onStart and onStop dereference this helper, so it must be created before the dialog
        // starts.
        lifecycleHelper = new WebViewLifecycleHelper(getOwnerActivity().getApplication(), webView);
        webView.setTransparentBackground();
        // addJsInterface 之前加载的页面，不会有 Js Api
        webView.addJsInterface(new UserCenterJsInterface(
                getOwnerActivity(), webView, this, entryUrl2, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // isAtEntryPage is evaluated before setEntryLoaded(true), so on this first report
                // entryLoaded is still false and the notice is sent whenever firstOpen is false.
                if (!firstOpen && !isAtEntryPage()) {
                    // Not first time to be opened & non-first page now.
                    webView.callJsMethod("opeApi.onFirstOpenWindow");
                }

                setEntryLoaded(true);
            }
        }), "opeNativeApi");

        // 添加视频播放器全屏事件处理器
        webView.setWebChromeClient(new UserCenterChromeClient(webView));
        // 允许 web 中的 audio 或 video 资源自动播放
        webView.allowMediaAutoPlay();

        // Bound last, once the WebView view has been created by super.initViews.
        bindTouchDismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // On the entry page the back key goes to the page to handle; on any other page the
            // whole dialog is cancelled.
            if (isAtEntryPage()) {
                webView.callJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            // The back key is consumed in both branches, so it never reaches the default dialog
            // handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Not Uc data type
        if (!(arg instanceof UserModel)) {
            return;
        }

        if (webView != null) {
            webView.callJsMethod("opeApi.onUserRefresh");
        }

        DialogWindowHelper.sendViceClose(getOwnerActivity());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Removes every occurrence of the current uid followed by a dash; e.g. with uid 42,
        // "42-a,42-b" becomes "a,b". replaceAll treats that text as a regular expression.
        String status = SdkFacade.getInstance().getSession().getCouponStates().toString().replaceAll(SdkFacade.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            // Sent on every focus change, whether focus is gained or lost.
            webView.callJsMethod("opeApi.couponRenderStatus", status);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        // The window must be showing before it is resized, padded or given JS calls below.
        super.show();

        DialogWindowHelper.setForceRefresh(true);

        // Notify screen change.
        if (orientationChanged) {
            webView.callJsMethod("opeApi.onChangeScreen");
        }

        // 重新调整窗口大小
        DialogWindowHelper.fitDialogLayout(this);

        SdkFacade.getInstance().addObserver(this);
        // Kept so dismiss() can unregister this same receiver.
        userCenterReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        // NetworkChangeMonitor holds one static listener, so this replaces any listener registered
        // earlier.
        NetworkChangeMonitor.register(getOwnerActivity(), new NetworkChangeMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String networkType) {
                if (webView != null) {
                    webView.callJsMethod("opeApi.networkChange", networkType);
                }
            }
        });
        DialogWindowHelper.applyNotchPadding(getWindow());

        // Covers a reopen where the entry page is already loaded; the JS interface callback covers
        // the case where it is not.
        if (!firstOpen && isAtEntryPage()) {
            webView.callJsMethod("opeApi.onFirstOpenWindow");
        }

        // The rotation listener is only created on API 17 and above; on older devices
        // displayListener stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogWindowHelper.DisplayRotationListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    // Skips padding once the owner activity is no longer alive.
                    if (PackageChecker.isActivityAlive(getOwnerActivity())) {
                        DialogWindowHelper.applyNotchPadding(getWindow());
                    }
                }
            };
            DialogWindowHelper.registerRotationListener(getOwnerActivity(), displayListener);
        }

        // 添加 [云充值] 回调通知
        if (AppContext2.getInstance().isCloudPay()) {
            webView.callJsMethod("opeApi.onRecharge");
            AppContext2.getInstance().setCloudPay(false);
        }

        // 注册视频播放状态变更接收器
        registerVideoReceiver();
    }

    @Override
    public void dismiss() {
        // Releases every hook added in show(); the SDK observer and close receiver are removed
        // before the window is dismissed, and the rest after.
        SdkFacade.getInstance().deleteObserver(this);
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);

        super.dismiss();

        NetworkChangeMonitor.unregister(getOwnerActivity());
        DialogWindowHelper.unregisterRotationListener(getOwnerActivity(), displayListener);

        unregisterVideoReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the helper and resumes the WebView each time the dialog starts; onStop undoes
        // these steps in reverse order.
        lifecycleHelper.start();
        lifecycleHelper.register(getOwnerActivity());
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleHelper.unregister(getOwnerActivity());
        lifecycleHelper.stop();
        webView.onPause();
    }

    /**
     * Overriding with an empty body keeps the superclass's detach handling from running.
     */
    @Override
    public void onDetachedFromWindow() {
        // Intentionally does nothing.
    }

    public void loadBlankPage() {
        if (webView != null) {
            // Replaces the page with a blank one without closing the dialog.
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void showErrorView(String errType, String errStr) {
        super.showErrorView(errType, errStr);
        final View container = findViewById(ResHelper.getViewId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        DialogWindowHelper.sendViceClose(getOwnerActivity());
        DialogWindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.GONE);
        // Clearing the flag makes isAtEntryPage return false until the entry page reports loaded
        // again.
        setEntryLoaded(false);
        errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While offline a tap on the error view does nothing, and the error view stays
                // visible.
                if (!PackageChecker.isNetworkAvailable()) {
                    return;
                }
                DialogWindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                // Reloads the original entry URL and drops the back history, so the back key
                // cannot return to the failed page.
                webView.loadUrlAndClearHistory(entryUrl);
            }
        });
    }

    /**
     * 判断当前页是否为 用户中心配置入口地址
     */
    public boolean isAtEntryPage() {
        // WebView 创建前会调用到
        if (webView == null) {
            return false;
        }
        // The configured entry URL is passed through restoreUrl before being compared with the
        // WebView's entry URL.
        String bkUrl = NetworkClient.getClient().restoreUrl(entryUrl);
        String prevUrl = webView.getEntryUrl();
        Logger2.debugFormat("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        // Both conditions are required: a matching URL whose load was never reported, or was reset
        // by an error, still counts as not at the entry page.
        return prevUrl.equals(bkUrl) && entryLoaded;
    }

    public void setEntryLoaded(boolean entryLoaded) {
        this.entryLoaded = entryLoaded;
    }

    public void setFirstOpen(boolean firstOpen) {
        this.firstOpen = firstOpen;
    }

    /**
     * Chrome client that adds a one-time red-dot check, a one-time placeholder reveal and
     * fullscreen video handling.
     */
    private class UserCenterChromeClient extends AlWebView.ProgressChromeClient {
        private boolean initialProgress;
        private boolean needRedDot;

        UserCenterChromeClient(final AlWebView webView) {
            super(webView);
            needRedDot = true;
            initialProgress = true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 创建小红点
            if (newProgress > 99 && needRedDot) {
                checkRedDot();
                needRedDot = false;
            }

            // The placeholder is shown on the first progress event only.
            if (initialProgress) {
                DialogWindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                initialProgress = false;
            }
        }

        @Override
        public void onShowCustomView(@NonNull final View view, @NonNull final WebChromeClient.CustomViewCallback callback) {
            // When the fullscreen view reports closed, the WebView is told through
            // callback.onCustomViewHidden.
            FullscreenVideo.show(getOwnerActivity(), lifecycleHelper, view, new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            // 全屏视频取消静音并播放
            setVideoMuted(false);
            playVideo();
        }

        @Override
        public void onHideCustomView() {
            // Returns the video inline and muted, then paused on a mobile network, playing on
            // wifi, and left as it is on any other network type.
            FullscreenVideo.dismissFragment();

            restoreVideoState();
            setVideoMuted(true);
            final String netWorkType = DeviceInfo.getNetworkType();
            if (DeviceInfo.isMobileType(netWorkType)) {
                pauseVideo();
            } else if (DeviceInfo.isWifiType(netWorkType)) {
                playVideo();
            }
        }

        /**
         * These helpers have the same names as the outer class's and hide them inside this class;
         * they act on the same element.
         */
        private void setVideoMuted(boolean muted) {
            String jsStatement = String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", muted);
            evaluateJs(jsStatement);
        }

        private void playVideo() {
            evaluateJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}");
        }

        private void pauseVideo() {
            evaluateJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}");
        }

        private void evaluateJs(@NonNull String jsStatement) {
            // evaluateJs is used from KitKat (API 19) on; older releases run the script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.webView.evaluateJs(jsStatement, null);
            } else {
                UserCenterDialog.this.webView.loadUrl("javascript:" + jsStatement);
            }
        }
    }

    /**
     * Mutes the video, then pauses it on a mobile network and plays it on wifi; on any other
     * network type it is only muted.
     */
    private void restoreVideoState() {
        // 禁止视频声音
        setVideoMuted(true);
        // 移动网络下暂停视频
        final String netWorkType = DeviceInfo.getNetworkType();
        if (DeviceInfo.isMobileType(netWorkType)) {
            pauseVideo();
        } else if (DeviceInfo.isWifiType(netWorkType)) {
            // wifi 环境下应该能够播放视频
            playVideo();
        }
    }

    /**
     * Listens for a local broadcast that asks the dialog to restore the inline video state.
     */
    public class VideoActionBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION_RECOVER_VIDEO_STATE = "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RECOVER_VIDEO_STATE.equals(action)) {
                restoreVideoState();
            }
        }
    }

    private void registerVideoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE);
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
    }

    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
    }

    private void evaluateJs(@NonNull String jsStatement) {
        // Same API-level split as the chrome client's helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJs(jsStatement, null);
        } else {
            webView.loadUrl("javascript:" + jsStatement);
        }
    }
}
