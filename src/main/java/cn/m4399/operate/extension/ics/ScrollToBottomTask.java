/*
 * Runnable posted by KeyboardScrollListener that tells the fragment's page to scroll its editor to
 * the bottom.
 */
package cn.m4399.operate.extension.ics;

class ScrollToBottomTask implements Runnable {
    final KeyboardScrollListener listener;

    ScrollToBottomTask(KeyboardScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.webView.loadUrl("javascript:window.editorScrollToBottom(0);");
    }
}
