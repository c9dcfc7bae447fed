/*
 * Click listener that closes the HtmlDialog held by the given DialogWebViewClient through the
 * dialog's close method.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    final DialogWebViewClient client;

    DialogDismissClickListener(DialogWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.close();
    }
}
