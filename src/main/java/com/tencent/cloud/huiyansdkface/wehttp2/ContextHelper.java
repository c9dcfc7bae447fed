package com.tencent.cloud.huiyansdkface.wehttp2;

import android.content.Context;

/**
 * The context is held statically for the whole process and is null until setContext receives a
 * non-null context.
 */
public class ContextHelper {

    private static Context appContext;

    /**
     * 设置全局的 Context(保存其 ApplicationContext)
     *
     * @param context 上下文
     */
    public static void setContext(Context context) {
        if (context != null) {
            // The application context is stored rather than the caller's, so a static field never
            // keeps an Activity alive. A null argument leaves the earlier value in place.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 获取全局的 Context
     *
     * @return appContext
     */
    public static Context getContext() {
        return appContext;
    }
}
