// Stand-in for the Shumei SDK's scan config (not in the tree).
package com.ishumei.mirror.appscan;

public class ScanConfig {
    private boolean fileScanEnabled;

    public boolean isFileScanEnabled() {
        return fileScanEnabled;
    }
}
