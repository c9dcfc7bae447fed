/*
 * Click listener that moves the HtmlDialog's web view back one history entry, reached through the
 * owning DialogWebViewClient.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class DialogReloadClickListener implements View.OnClickListener {
    final DialogWebViewClient client;

    DialogReloadClickListener(DialogWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.webView.goBack();
    }
}
