/*
 * Handles a tap on the error view: it shows the web view again, hides the shared error view and
 * reloads the handler's URL with history cleared.
 */
package cn.m4399.operate.api;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final ErrorPageHandler handler;

    RetryClickListener(ErrorPageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        this.handler.webView.setVisibility(View.VISIBLE);
        this.handler.provider.errorView.setVisibility(View.GONE);
        this.handler.webView.loadUrlAndClearHistory(this.handler.url);
    }
}
