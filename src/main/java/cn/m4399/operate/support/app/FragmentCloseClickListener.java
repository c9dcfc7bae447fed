/*
 * Click listener that ends the HtmlFragment held by the given FragmentWebViewClient through the
 * fragment's close method.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class FragmentCloseClickListener implements View.OnClickListener {
    final FragmentWebViewClient client;

    FragmentCloseClickListener(FragmentWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
