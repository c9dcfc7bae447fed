/*
 * Shows a web page in a dialog over its owner activity, either as a normal dialog or as a side
 * panel. The two-argument-flag constructors build the normal dialog; the style-and-translucent
 * constructor builds the panel and turns on notch padding and touch-to-close. show() lays the
 * window out through DialogWindowHelper, registers a close receiver and, on API 17 and later, a
 * display listener that re-lays the window out; dismiss() unregisters both. initViews() attaches a
 * JavaScript bridge, a chrome client that ties page load progress to the close button, and a
 * loading animation.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends HtmlDialog {

    /**
     * Passed to every layout call, both when first shown and again after each display change.
     */
    private final boolean fullScreen;
    /**
     * Normal dialog, translucent dialog.
     */
    private final boolean normalMode;
    /**
     * Detect the closing request, then close the dialogs: father dialog and this dialog
     */
    private BroadcastReceiver displayReceiver;
    /**
     * Only created in show() on API 17 and later; it stays null on older devices.
     */
    private DialogWindowHelper.DisplayRotationListener displayListener;

    /**
     * Normal dialog
     *
     * @param activity   The activity who calls it
     * @param url        The url of web page to load
     * @param fullScreen The flag to set full screen dialog
     */
    public ViceDialog(@NonNull Activity activity, String url, boolean fullScreen) {
        // Normal mode, passing 2 as the int argument to the base dialog and using no window
        // animation.
        super(activity, url, 2, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(ResHelper.getStyleId("m4399.Operate.ViceDialog.Theme"))
                .animation(0));

        // show(), dismiss(), onTouchEvent() and initViews() all read getOwnerActivity(), so each
        // constructor sets it.
        setOwnerActivity(activity);

        this.fullScreen = fullScreen;
        this.normalMode = true;
    }

    /**
     * Same normal-mode setup as above, but it applies the vice layout, width, theme and no
     * animation onto params the caller supplies, and passes 0 instead of 2.
     */
    public ViceDialog(@NonNull Activity activity, String url,
                      AbsDialog.DialogParams params, boolean fullScreen) {
        super(activity, url, 0, params
                .layout(ResHelper.getLayoutId("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(ResHelper.getStyleId("m4399.Operate.ViceDialog.Theme"))
                .animation(0));

        setOwnerActivity(activity);

        this.fullScreen = fullScreen;
        this.normalMode = true;
    }

    /**
     * Panel mode: translucent picks between the two pay themes, and a slide animation style is
     * used instead of none.
     */
    public ViceDialog(@NonNull Activity activity, String url, boolean fullScreen, int style,
                      boolean translucent) {
        super(activity, url, style, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(translucent ? ResHelper.getStyleId("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                        : ResHelper.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                .animation(ResHelper.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));

        setOwnerActivity(activity);

        this.fullScreen = fullScreen;
        this.normalMode = false;
        // Set only for the panel constructor; the normal constructors leave the flag untouched.
        DialogWindowHelper.setForceRefresh(true);
    }

    @Override
    public void show() {
        // The base show() runs first so that getWindow() and the layout calls act on the window
        // being displayed.
        super.show();

        Window window = getWindow();
        if (!normalMode) {
            // Notch padding is applied only in panel mode.
            DialogWindowHelper.applyNotchPadding(window);
        }
        DialogWindowHelper.layoutDialogWindow(this, normalMode, fullScreen);
        // Kept in a field so dismiss() can unregister the same receiver.
        displayReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        if (window != null) {
            // Lay the window out over the whole screen, inside the decor insets.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Guarded at JELLY_BEAN_MR1 (API 17); below that, a rotation does not re-run the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity ownerActivity = getOwnerActivity();
            displayListener = new DialogWindowHelper.DisplayRotationListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    // Keeps the base listener behaviour, then re-lays the window out with the same
                    // mode and full-screen flags.
                    super.onDisplayChanged(displayId);
                    DialogWindowHelper.layoutDialogWindow(ViceDialog.this, normalMode, fullScreen);
                }
            };
            DialogWindowHelper.registerRotationListener(ownerActivity, displayListener);
        }
    }

    @Override
    public void dismiss() {
        // Both unregister calls follow the base dismiss, using the fields that show() filled.
        super.dismiss();
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), displayReceiver);
        DialogWindowHelper.unregisterRotationListener(getOwnerActivity(), displayListener);
    }

    /**
     * A touch outside the side panel closes the dialogs.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only panel mode reacts, and only on ACTION_UP, so a drag that ends inside the panel does
        // not close it.
        if (!normalMode && event.getAction() == MotionEvent.ACTION_UP) {
            if (SdkFacade.getInstance().getFabController().isPortrait()) {
                // In portrait, a release above the window's height padding closes the dialogs,
                // e.g. a padding of 400 and a y of 250.
                float heightPadding = DialogWindowHelper.computeWindowDimension(getWindow(), "heightPadding");
                float y = event.getY();
                if (y < heightPadding) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                float x = event.getX();
                // In landscape, a release to the right of the panel width closes the dialogs, e.g.
                // a width of 600 and an x of 800.
                float viceWidth = DialogWindowHelper.computeWindowDimension(getWindow(), "viceWidth");
                if (x > viceWidth) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }

        // The event is passed on to the base handler whether or not a close broadcast was sent.
        return super.onTouchEvent(event);
    }

    @Override
    protected void initViews() {
        super.initViews();

        webView.setTransparentBackground();

        // The bridge gets an empty string and a callback that ignores every result it reports.
        UserCenterJsInterface jsInterface =
                new UserCenterJsInterface(getOwnerActivity(), webView, this, "",
                        new ResultCallback4<Void>() {

                            @Override
                            public void onResult(AlResult<Void> msg) {
                                // Do nothing
                            }
                        });

        // Page scripts reach the bridge under the name "opeNativeApi".
        webView.addJsInterface(jsInterface, "opeNativeApi");
        webView.setWebChromeClient(new ProgressWebChromeClient(ViceDialog.this, webView));

        View navigationBar = findViewById(ResHelper.getViewId("m4399_navigation_bar"));
        if (navigationBar != null) {
            // An empty listener makes the bar clickable, so taps on it are consumed and go no
            // further.
            navigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consume the click
                }
            });
        }

        ImageView ivCpb = (ImageView) findViewById(ResHelper.getViewId("m4399_ope_id_iv_cpb"));
        int colorInt = ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_c6c6c6"));
        // Starts the loading indicator tinted with the given resource color.
        AnimUtils.startProgressAnim(ivCpb, colorInt, 1);
    }

    /**
     * Static nested class, so it holds only the dialog passed in and no implicit reference to an
     * outer instance.
     */
    private static class ProgressWebChromeClient extends AlWebView.ProgressChromeClient {

        private final Dialog dialog;

        public ProgressWebChromeClient(Dialog host, AlWebView target) {
            super(target);
            this.dialog = host;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Does not call super, so the only reaction to progress is updating the close button's
            // visibility.
            DialogWindowHelper.updateCloseVisibility(dialog, newProgress);
        }
    }
}
