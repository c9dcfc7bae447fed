// Stand-in for Turing's switch flags (com.tencent.turingfd.sdk.mfa.SwitchStore), not in this tree: flags kept in
// SharedPreferences.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

public class SwitchStore {
    private static final String PREFS = "turingfd_switch";
    private final Handler handler;

    public SwitchStore(Handler handler) {
        this.handler = handler;
    }

    public static String readFlag(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * inBackground writes on the store's handler thread.
     */
    public void writeFlag(Context context, final String key, final String value, boolean inBackground) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Runnable write = new Runnable() {
            @Override
            public void run() {
                prefs.edit().putString(key, value).commit();
            }
        };
        if (inBackground) {
            handler.post(write);
        } else {
            write.run();
        }
    }
}
