/*
 * Click listener that ends the HtmlFragment held by the given ProgressWebViewClient through the
 * fragment's close method.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class ProgressCloseClickListener implements View.OnClickListener {
    final ProgressWebViewClient client;

    ProgressCloseClickListener(ProgressWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
