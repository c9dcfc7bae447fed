package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A privacy clause of the China Unicom auth page, shown in a web page.
 */
public class CuPrivacyContentActivity extends Activity {
    static final String KEY_TITLE = "title";
    static final String KEY_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(KEY_TITLE));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }
}
