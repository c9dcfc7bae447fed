// Stand-in for the Shumei device-fingerprint SDK's entry class SmAntiFraud, which is not in the
// tree: only the members the bundled code and the SDK's AntiFraudProvider call. create() opens the
// bundled device-id stores; the id is whatever they hold ("" on a device where none was saved).
package com.ishumei.mirror.smantifraud;

import android.content.Context;

import com.ishumei.mirror.cache.DeviceIdManager;
import com.ishumei.mirror.storage.NetworkResponse2;

public class SmAntiFraud {
    public static SmOption option;
    private static ServerIdCallback serverIdCallback;

    public static void create(Context context, SmOption option) {
        NetworkResponse2.appContext = context.getApplicationContext();
        DeviceIdManager.getInstance().init(context.getFilesDir() + "/smsdk", "smsdk");
        SmAntiFraud.option = option;
    }

    public static String getDeviceId() {
        return DeviceIdManager.getDeviceId();
    }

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
