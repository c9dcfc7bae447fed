// Stand-in for the Shumei device-fingerprint SDK's entry class SmAntiFraud, which is not in the
// tree: only the option and the server-id callback the bundled code reads. Nothing in this
// project creates the SDK, so both stay unset.
package com.ishumei.mirror.smantifraud;

public class SmAntiFraud {
    public static SmOption option;
    private static ServerIdCallback serverIdCallback;

    public static ServerIdCallback getServerIdCallback() {
        return serverIdCallback;
    }

    public static class SmOption {
        private boolean primaryFlag;

        public boolean isPrimaryFlagEnabled() {
            return primaryFlag;
        }
    }

    public interface ServerIdCallback {
        void onSuccess(String deviceId);

        void onError(int code);
    }
}
