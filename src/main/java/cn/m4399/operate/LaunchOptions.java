/*
 * Mutable holder of an enabled flag and a Context. Its chainable setters return the same instance,
 * and the values start as false and null.
 */
package cn.m4399.operate;

import android.content.Context;

public final class LaunchOptions {

    private boolean enabled;
    private Context context;

    public LaunchOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LaunchOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
