// Stand-in for the Shumei SDK's config holder (not in the tree). No config request is made in
// this project, so there is no config.
package com.ishumei.mirror.appscan;

public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private ScanConfig config;

    public static ConfigManager getInstance() {
        return instance;
    }

    public ScanConfig getConfig() {
        return config;
    }
}
