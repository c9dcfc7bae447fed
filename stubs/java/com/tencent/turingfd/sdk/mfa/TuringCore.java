// Stand-in for Turing's detection core (com.tencent.turingfd.sdk.mfa.TuringCore), not in this tree. Detection runs in
// the native library turingmfa, which is not here: each detection answers with SdkInitializer.checkState()'s code.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class TuringCore {
    public static final TuringCore instance = new TuringCore();

    public InitConfig config;
    public boolean started;
    public WorkHandler handler;
    public SwitchStore store;
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public class WorkHandler extends Handler {
        final Context context;

        public WorkHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }
    }

    public RiskResult detect(Context context, boolean firstRun, boolean reset, int retryCount) {
        return RiskResult.withCode(SdkInitializer.checkState());
    }

    public void report(RiskResult result, boolean fromTask) {
        Log.i("TuringFdJava", "detect result " + result.resultCode);
    }
}
