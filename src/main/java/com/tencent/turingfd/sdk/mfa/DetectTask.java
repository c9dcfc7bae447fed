/*
 * Runs detection on a worker thread, retrying up to the owner's maxRetries and reporting every
 * attempt. Detection stops early on code 0 or -30014. A stored "403" flag, true unless stored
 * otherwise, is passed into each detect call and then set to "false" once the run ends. Finally
 * the owner's busy flag is cleared and waiters are woken, so this must be the task's last step.
 */
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;
import android.text.TextUtils;

public class DetectTask implements Runnable
{
    public final Context context;
    public final int retryCount;
    public final TuringCore owner;

    /**
     * The boolean argument is not stored or used.
     */
    public DetectTask(TuringCore owner, Context context, boolean ignored, int retryCount)
    {
        this.owner = owner;
        this.context = context;
        this.retryCount = retryCount;
    }

    @Override
    public void run()
    {
        boolean value = true;
        TuringCore owner = this.owner;
        Context ctx = this.context;

        // An empty or missing stored value keeps the default true; Boolean.valueOf yields false
        // for any text other than "true" in any case.
        String valueStr = SwitchStore.readFlag(ctx, "403");
        try {
            if (!TextUtils.isEmpty(valueStr))
                value = Boolean.valueOf(valueStr);
        } catch (Throwable t) {
            // keep the default value
        }

        // With maxRetries of 0 or less no detection runs and nothing is reported; with 3 and
        // results -1, -1, 0 it detects three times and stops after the third.
        for (int i = 0; i < owner.config.maxRetries; i++)
        {
            RiskResult result = owner.detect(this.context, true, value, this.retryCount);
            owner.report(result, true);

            int code = result.resultCode;
            if (code == 0 || code == -30014)
                break;
        }

        // Writing "false" only after a true run means later runs pass false unless the stored
        // value is changed again.
        if (value) {
            SwitchStore store = owner.store;
            String strFalse = "" + false;
            store.writeFlag(this.context, "403", strFalse, true);
        }


        // Holding the monitor while clearing and notifying lets threads waiting on busy see false
        // when they wake.
        synchronized (owner.busy)
        {
            owner.busy.set(false);
            owner.busy.notifyAll();
        }
    }
}
