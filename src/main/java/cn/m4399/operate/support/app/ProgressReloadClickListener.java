/*
 * Click listener that moves the HtmlFragment's web view back one history entry, reached through
 * the owning ProgressWebViewClient.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class ProgressReloadClickListener implements View.OnClickListener {
    final ProgressWebViewClient client;

    ProgressReloadClickListener(ProgressWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
