// Stand-in for Turing's automatic detection (com.tencent.turingfd.sdk.mfa.RiskHandler), not in this tree.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

public class RiskHandler {
    public static InitConfig config;
    public static final Set<Object> listeners = new HashSet<Object>();

    public static class Worker extends Handler {
        private final Context context;

        public Worker(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                TuringCore core = TuringCore.instance;
                core.report(core.detect(context, false, false, 0), false);
            }
        }
    }
}
