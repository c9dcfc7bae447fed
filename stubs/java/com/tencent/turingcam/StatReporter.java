// Stand-in for Turing's stats entry point (com.tencent.turingcam.StatReporter), not in this tree: keeps entries in the
// bundled PrefStatsReporter.
package com.tencent.turingcam;

public class StatReporter {
    private static final StatReporter INSTANCE = new StatReporter();
    final StatsReporter reporter = new PrefStatsReporter();

    public static StatReporter getInstance() {
        return INSTANCE;
    }

    public void report(String name, String key, String value) {
        reporter.saveEntry(name, key, value);
    }
}
