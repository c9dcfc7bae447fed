/*
 * Click listener that moves the HtmlFragment's web view back one history entry, reached through
 * the owning FragmentWebViewClient.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class FragmentReloadClickListener implements View.OnClickListener {
    final FragmentWebViewClient client;

    FragmentReloadClickListener(FragmentWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
