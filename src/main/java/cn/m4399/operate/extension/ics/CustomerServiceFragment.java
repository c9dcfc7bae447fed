/*
 * Shows a full-screen customer service web page with a native input bar beneath it. Typed text is
 * pushed into the page by calling JavaScript functions, and CustomerServiceJs is registered as the
 * page's "android" object. A KeyboardScrollListener on the activity's decor view scrolls the input
 * area when the keyboard appears. It reads decorView and sets keyboardVisible, which onTouch
 * checks to hide the keyboard when the page is touched. onDestroy removes that listener and
 * restores the configured orientation.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.SdkFacade;

import org.json.JSONObject;

public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment implements
        View.OnTouchListener {
    private EditText inputView;
    /**
     * Package-visible so that KeyboardScrollListener can read it; onDestroy sets it to null, which
     * makes that listener return early.
     */
    View decorView;
    /**
     * Set to true by KeyboardScrollListener once the visible frame is shorter than the parent.
     */
    boolean keyboardVisible;
    /**
     * Kept so that onDestroy removes exactly the listener that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private CustomerServiceJs jsBridge;

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_customer_service_fragment");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();
        // portrait
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        inputView = (EditText) rootView.findViewById(ResHelper.getViewId("m4399_ope_id_edt_question"));
        jsBridge = new CustomerServiceJs(getActivity(), inputView);
        webView.addJsInterface(jsBridge, "android");
        // Passes the user state and the game key to the page through the user agent string.
        webView.appendUserAgent("State/" + SdkFacade.getInstance().getUser().state + " GameKey/"
                + OperateCenter.getInstance().getConfig().getGameKey());
        webView.setOnTouchListener(this);
        setupInput();
    }

    private void setupInput() {
        final TextView sendButton = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_id_tv_send"));
        ((TextView) inputView).setMovementMethod(ScrollingMovementMethod.getInstance());
        ((TextView) inputView).addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only when the input holds non-whitespace text, and the page is
                // notified of every change.
                sendButton.setEnabled(
                        !TextUtils.isEmpty(inputView.getText().toString().trim()));
                webView.loadUrl("javascript:window.editorInputStatus();");
            }
        });
        // The decor-view listener is added only for a live activity; otherwise decorView stays
        // null and onDestroy skips the removal.
        if (PackageChecker.isActivityAlive(getActivity())) {
            // Scroll the input area when the keyboard changes the visible frame
            decorView = ((Activity) getActivity()).getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener(
                    rootView.findViewById(ResHelper.getViewId("m4399_ope_id_ll_parent")),
                    rootView.findViewById(ResHelper.getViewId("m4399_ope_id_ll_content"))
            ));
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONObject.quote escapes the text into a quoted string literal, so quotes or
                // newlines in the input do not end the JavaScript call early.
                webView.loadUrl("javascript:window.editorRenderData("
                        + JSONObject.quote(inputView.getText().toString()) + ");");
                ((TextView) inputView).setText("");
                jsBridge.hideSoftInputFromWindow();
            }
        });
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(View parent, View content) {
        return layoutListener = new KeyboardScrollListener(this, parent, content);
    }

    @Override
    public void onDestroy() {
        // Restore the configured orientation.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        if (decorView != null && layoutListener != null) {
            // Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            decorView = null;
        }
        super.onDestroy();
    }

    @Override
    public void showErrorView(String url, String message) {
        super.showErrorView(url, message);
        // The native question bar is hidden together with the page, and the retry click below
        // shows it again.
        findView(ResHelper.getViewId("m4399_ope_ll_question")).setVisibility(View.GONE);

        View errorContainer = errorView.findViewById(ResHelper.getViewId("m4399_webview_error_view_container"));
        errorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                findView(ResHelper.getViewId("m4399_ope_ll_question")).setVisibility(View.VISIBLE);
                webView.loadUrlAndClearHistory(entryUrl);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardVisible) jsBridge.hideSoftInputFromWindow();
        // Returning false leaves the touch to the web view, so the page still scrolls and receives
        // clicks while the keyboard is being hidden.
        return false;
    }
}
