// Stand-in for the China Mobile one-key-login SDK's config (UmcConfig), which the SDK's copy of that
// SDK's request code keeps in its ConcurrentCache: only the builder the code calls.
package cn.m4399.operate;

public class UmcConfig {

    public static class UmcConfigBuilder {
        public UmcConfig build() {
            return new UmcConfig();
        }
    }
}
