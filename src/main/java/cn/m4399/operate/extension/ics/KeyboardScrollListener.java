/*
 * On every layout pass, scrolls the fragment's content by the amount the visible window frame
 * falls short of the parent, marks the keyboard as visible when that amount is positive, and then
 * posts a task that scrolls the page's editor to the bottom.
 */
package cn.m4399.operate.extension.ics;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class KeyboardScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CustomerServiceFragment fragment;
    final View parent, content;

    KeyboardScrollListener(CustomerServiceFragment fragment, View parent, View content) {
        this.fragment = fragment;
        this.parent = parent;
        this.content = content;
    }

    @Override
    public void onGlobalLayout() {
        if (fragment.decorView == null) {
            return;
        }
        Rect r = new Rect();
        fragment.decorView.getWindowVisibleDisplayFrame(r);
        // E.g. a parent 1800 tall with a visible frame of 1100 gives 700, so the content scrolls
        // up 700; equal heights scroll it back to 0.
        int heightDiff = parent.getMeasuredHeight() - (r.height());
        content.scrollTo(0, heightDiff);
        if (heightDiff > 0) fragment.keyboardVisible = true;
        content.post(new ScrollToBottomTask(this));
    }
}
