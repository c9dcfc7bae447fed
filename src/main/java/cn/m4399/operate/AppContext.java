package cn.m4399.operate;

import android.content.Context;

/**
 * The SDK's process-wide context and settings.
 */
public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }
}
