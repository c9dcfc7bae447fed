/*
 * Fragment that shows an AlWebView page, either as a dialog or inside an AbsActivity. Its Builder
 * stores the entry URL, title, navigation type and progress style in an arguments Bundle. onCreate
 * reads them through checkEnvironment, initViews builds the navigation bar, web view client and
 * file-chooser chrome client, and onViewCreated starts loading. FragmentWebViewClient, or
 * ProgressWebViewClient after setLoadCallback, rebinds the bar after each page, and showErrorView
 * replaces the page with a retry screen when a load fails.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;

public class HtmlFragment extends AbsFragment implements PageErrorCallback {

    /**
     * Keys shared by Builder and the reading code; the progress style and title keys are written
     * as literals in both places and must stay identical.
     */
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    public AlWebView webView;
    protected String entryUrl;
    protected NavigationBar navigationBar;
    protected View errorView;
    /**
     * Read from the arguments in checkEnvironment; 0 when the key is absent.
     */
    protected int progressStyle;
    /**
     * Kept so onActivityResult can hand results back to the chrome client.
     */
    protected FileChooseWebChromeClient fileChooser;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * With no arguments the type is 2, giving a placeholder bar; with arguments but no navigation
     * key it is 0, an outside bar. Only type 0 shows the resolved title, and only when that title
     * is non-empty.
     */
    private NavigationBar createNavigationBar() {
        // 0: navigation bar outside the page, 1: inside it, other values: no navigation bar
        int navigation = getArguments() != null ?
                getArguments().getInt(KEY_NAVIGATION, 0) : 2;

        if (0 == navigation || 1 == navigation) {
            boolean insideNavigation = 1 == navigation;
            int stubId = insideNavigation ? ResHelper.getViewId("m4399_webview_stub_inside_nav")
                    : ResHelper.getViewId("m4399_webview_stub_outside_nav");
            ((ViewStub) findView(stubId)).inflate();
            // The bar is built from rootView, not from the view the stub inflated.
            NavigationBar bar = new NavigationBar(rootView);
            String title = resolveTitle();
            if (navigation == 0 && !TextUtils.isEmpty(title)) {
                bar.setTitle(title);
            }
            return bar;
        } else {
            return new NavigationBar.PlaceholderNavigationBar(getContext());
        }
    }

    /**
     * The return button ends the page through close, which dismisses a dialog or goes back
     * otherwise.
     */
    final void bindNavigationBack() {
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before the view exists, so entryUrl and progressStyle are ready
        // for initViews and onViewCreated.
        checkEnvironment();
        setStyle(DialogFragment.STYLE_NORMAL, AppContext.getSettings().themeId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is still null if initViews never ran.
        if (webView == null) {
            return;
        }
        WebView view = webView.findViewById(ResHelper.getViewId("m4399_native_webview"));
        if (view != null) {
            view.destroy();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so the back key and outside touches do not dismiss the dialog form; it
        // ends only through close.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AppContext.getSettings().windowAnimations);
        }

        return dialog;
    }

    @Override
    protected boolean checkEnvironment() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives progress style 0 and an empty entry URL; a null bundle leaves
            // both fields at 0 and null. Always returns true.
            progressStyle = bundle.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = bundle.getString(KEY_ENTRY_URL, "");
        }

        return true;
    }

    protected void close() {
        // getDialog is non-null only when the fragment is shown as a dialog, as Builder.show does;
        // embedded use falls back to goBack.
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        navigationBar = createNavigationBar();
        webView = (AlWebView) findView(ResHelper.getViewId("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new FragmentWebViewClient(this, getContext(), webView));
        fileChooser = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(fileChooser);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only here, after initViews has assigned webView; this fragment receives
        // load errors through showErrorView.
        webView.loadUrlWithHandlers(entryUrl, this, createJsBridges());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared because it belongs to the destroyed view hierarchy; the next showErrorView
        // inflates a fresh one.
        errorView = null;
    }

    protected UrlInterceptor[] createJsBridges() {
        // The default has no interceptors; subclasses supply their own.
        return new UrlInterceptor[0];
    }

    @Override
    public boolean interceptBackPress() {
        return false;
    }

    @Override
    public void showErrorView(String url, String message) {
        // The error view is inflated once per view hierarchy and reused for repeated errors.
        if (errorView == null) {
            errorView = ((ViewStub) findView(ResHelper.getViewId("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // On the error screen, return ends the fragment instead of going back in web history.
        bindNavigationBack();
        errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // Retrying clears history so back navigation starts from the entry page.
                webView.loadUrlAndClearHistory(entryUrl);
            }
        });
        errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_header")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to fileChooser, whatever the request code.
        fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    protected void setLoadCallback(ResultCallback4<Void> callback4) {
        // Ignored when webView has not been created yet or callback4 is null, so it has effect
        // only after initViews; it replaces the FragmentWebViewClient.
        if (webView == null || callback4 == null) {
            return;
        }
        webView.setWebViewClient(new ProgressWebViewClient(this, getContext(), webView, callback4));
    }

    /**
     * The builder of this class.
     */
    public static class Builder {
        /**
         * Defaults to HtmlFragment; build instantiates this class with args.
         */
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        protected final Bundle args;

        protected Builder() {
            args = new Bundle();
        }

        public Builder setFragmentClass(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public Builder setEntryUrl(String url) {
            args.putString(HtmlFragment.KEY_ENTRY_URL, url);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Builder setTitleRes(Integer resId) {
            // Uses the same key as setTitle, so the last of the two calls decides whether a string
            // or an int is stored.
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", resId);
            return this;
        }

        /**
         * @param navigation 0 for a navigation bar outside the page, 1 for one inside it, other values for none
         * @return Builder
         */
        public Builder setNavigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        public Builder setProgressStyle(int style) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", style);
            return this;
        }

        public AbsFragment build() {
            // Each call creates a new fragment from the same args Bundle.
            return AbsFragment.newInstance(fragmentClass, args);
        }

        /**
         * Shows the built fragment as a dialog.
         */
        public void show(FragmentActivity activity) {
            // The class name serves as the fragment manager tag.
            build().show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }

        public void attachTo(@Nullable FragmentActivity activity, boolean addToBackStack) {
            // Does nothing unless the activity is an AbsActivity, which includes a null activity.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                ((AbsActivity) activity).showFragment(fragment, addToBackStack);
            }
        }

        public void attachTo(@Nullable FragmentActivity activity) {
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                ((AbsActivity) activity).addFragment(fragment);
            }
        }

        /**
         * @param from           the Activity from which to start this HtmlFragment.
         * @param coreActivityAs the activity that hosts the fragment.
         */
        public void startIn(Activity from, Class<? extends AbsActivity> coreActivityAs) {
            // Delegates with a fixed theme resource id.
            startInContainer(from, 16973834, coreActivityAs);
        }

        /**
         * @param from           the Activity from which to start this HtmlFragment.
         * @param themeRes       the theme of the Activity to start.
         * @param coreActivityAs the activity that hosts the fragment.
         */
        public void startInContainer(Activity from,
                                     int themeRes,
                                     Class<? extends AbsActivity> coreActivityAs) {
            // Starts coreActivityAs hosting fragmentClass, with args as the fragment arguments and
            // themeRes as the activity theme.
            AbsActivity.builder(from, coreActivityAs)
                    .fragment(fragmentClass)
                    .themeRes(themeRes)
                    .withArgs(args)
                    .start();
        }
    }
}
