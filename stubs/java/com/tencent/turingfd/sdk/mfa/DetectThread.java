// Stand-in for Turing's first-detection thread (com.tencent.turingfd.sdk.mfa.DetectThread), not in this tree.
package com.tencent.turingfd.sdk.mfa;

public class DetectThread extends Thread {
    private final TuringCore core;

    public DetectThread(TuringCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        core.busy.set(true);
        new DetectTask(core, core.config.context, false, 0).run();
    }
}
