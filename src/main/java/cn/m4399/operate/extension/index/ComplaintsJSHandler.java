package cn.m4399.operate.extension.index;

import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge "CommitComplaintsSuccess" of the complaint pages: the page calls
 * onCommitSuccess() once a complaint is committed.
 */
public class ComplaintsJSHandler {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        if (listener != null) {
            listener.onCommitSuccess();
        }
    }

    public interface Listener {
        void onCommitSuccess();
    }
}
