/*
 * Dialog that hosts an AlWebView page. initViews builds the navigation bar from navigationType,
 * finds the web view, installs a DialogWebViewClient and loads entryUrl with the interceptors from
 * createJsBridges; that client later rebinds the bar's buttons after each page. When loading
 * fails, showErrorView swaps the web view for an error view that can reload the page or open the
 * system settings. Subclasses can override createJsBridges, reloadPage and close.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.component.webview.AlWebView;

public class HtmlDialog extends AbsDialog implements PageErrorCallback {
    public AlWebView webView;
    protected final String entryUrl;
    /**
     * Set in initViews; DialogWebViewClient and bindNavigationBack use it, so it must exist before
     * any page finishes.
     */
    NavigationBar navigationBar;
    /**
     * Inflated on the first error and reused after that.
     */
    protected View errorView;
    private final int navigationType;

    public HtmlDialog(@NonNull Activity context, String url, int navigation, DialogParams params) {
        super(context, params);
        entryUrl = url;
        navigationType = navigation;
    }

    /**
     * For type 0 or 1 the matching stub is inflated and wrapped, and only the outside bar gets the
     * title. Any other type, such as 2, sets the dialog's own title and returns a placeholder bar,
     * so callers never get null.
     */
    private NavigationBar createNavigationBar() {
        // 0: navigation bar outside the page, 1: inside it, other values: no navigation bar
        if (0 == navigationType
                || 1 == navigationType) {
            boolean insideNavigation = 1 == navigationType;
            int stubId = insideNavigation ? ResHelper.getViewId("m4399_webview_stub_inside_nav")
                    : ResHelper.getViewId("m4399_webview_stub_outside_nav");
            ((ViewStub) findViewById(stubId)).inflate();
            NavigationBar bar = new NavigationBar(
                    findViewById(ResHelper.getViewId("m4399_navigation_bar")));
            if (!insideNavigation) {
                if (null != params.title) {
                    bar.setTitle(params.title);
                }
                // If both title and messageRes are set, the resource is applied second and
                // replaces the text title.
                if (params.messageRes > 0) {
                    bar.setTitle(Integer.valueOf(params.messageRes));
                }
            }
            return bar;
        } else {
            if (null != params.title) {
                setTitle(params.title);
            }
            if (params.messageRes > 0) {
                setTitle(params.messageRes);
            }
            return new NavigationBar.PlaceholderNavigationBar(getContext());
        }
    }

    final void bindNavigationBack() {
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void initData() {
        // initData only fixes the width; views and loading are set up in initViews.
        adjustWidth();
    }

    @Override
    protected void initViews() {
        navigationBar = createNavigationBar();
        webView = findViewById(ResHelper.getViewId("m4399_webview_parent"));
        webView.setWebViewClient(new DialogWebViewClient(this, getContext(), webView));
        // This dialog is passed as the PageErrorCallback, so load failures reach showErrorView.
        webView.loadUrlWithHandlers(entryUrl, this, createJsBridges());
    }

    /**
     * The default has no interceptors; subclasses return their own to handle URLs coming from the
     * page.
     */
    protected UrlInterceptor[] createJsBridges() {
        return new UrlInterceptor[0];
    }

    protected void addJsInterface(Object jsBridge, String name) {
        // Looks the web view up again so this works even before initViews has assigned the field.
        webView = findViewById(ResHelper.getViewId("m4399_webview_parent"));
        webView.addJsInterface(jsBridge, name);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the inner native WebView once the dialog leaves the window.
        WebView view = webView.findViewById(ResHelper.getViewId("m4399_native_webview"));
        if (view != null) {
            view.destroy();
        }
    }

    @Override
    public void showErrorView(String url, String message) {
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(ResHelper.getViewId("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // On the error screen, return closes the dialog instead of going back in web history.
        bindNavigationBack();
        errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadPage();
                    }
                });
        errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the header opens the system settings screen.
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    /**
     * Shows the web view again and reloads entryUrl with cleared history, so back navigation
     * starts fresh; errorView must already have been inflated by showErrorView.
     */
    protected void reloadPage() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.loadUrlAndClearHistory(entryUrl);
    }

    /**
     * Close hook used by the navigation bar and the click listeners; here it just dismisses, and
     * subclasses may override it.
     */
    protected void close() {
        dismiss();
    }
}
