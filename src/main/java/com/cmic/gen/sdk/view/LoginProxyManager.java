/*
 * A process-wide holder for one LoginAuthProxy callback. setProxy installs the callback and sets
 * status to 1, and reset clears it only when status has since been changed to another value.
 */
package com.cmic.gen.sdk.view;

import cn.m4399.operate.Logger2;

public class LoginProxyManager {

    private static LoginProxyManager instance = null;

    public int status = 1;

    private LoginAuthProxy proxy;

    /**
     * This uses double-checked locking, so the class lock is taken only while the instance is
     * still null.
     */
    public static LoginProxyManager getInstance() {
        if(instance == null) {
            synchronized (LoginProxyManager.class) {
                if(instance == null) {
                    instance = new LoginProxyManager();
                }
            }
        }
        return instance;
    }

    public LoginAuthProxy getProxy() {
        return proxy;
    }

    public void reset() {
        // Right after setProxy, status is 1 and this call keeps the proxy. If other code sets
        // status to 0 first, the proxy becomes null and the log line is written.
        if(proxy != null && status != 1) {
            proxy = null;
            Logger2.debugFormat("%s: %s", "LoginProxy", "mLoginAuthProxy == null");
        }
    }

    public void setProxy(LoginAuthProxy proxy) {
        this.status = 1;
        this.proxy = proxy;
    }

    public interface LoginAuthProxy {
        void onResult();
    }

}
