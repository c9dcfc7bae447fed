package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * A page that can close itself, e.g. a step of login or recharge.
 */
public abstract class OperateFragment extends AbsFragment {

    public void finish() {
        finishActivity();
    }

    /**
     * Finishes the page, then tells {@link #onClosed()}.
     */
    protected void close() {
        finish();
        onClosed();
    }

    public void onClosed() {
    }
}
