// Stand-in for Turing's stats report task (com.tencent.turingfd.sdk.mfa.ReportTask), not in this tree: sends what the
// bundled PrefStatsReporter has kept.
package com.tencent.turingfd.sdk.mfa;

import android.content.Context;

import com.tencent.turingcam.PrefStatsReporter;

public class ReportTask extends Thread {
    private final Context context;

    public ReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        PrefStatsReporter reporter = new PrefStatsReporter();
        reporter.init(context);
        reporter.reportAll();
    }
}
