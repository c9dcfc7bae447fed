// Stand-in for the Shumei device-fingerprint SDK's entry class SmAntiFraud, which is not in the
// tree: only the members the bundled code and the SDK's AntiFraudProvider call. create() opens the
// bundled device-id stores and starts the bundled fetch (ServerIdFetcher) of the device id from the
// fingerprint server, which the stores then keep; the id is "" until one was fetched.
package com.ishumei.mirror.smantifraud;

import android.content.Context;

import cn.m4399.operate.DomainRecovery;

import com.ishumei.mirror.appscan.ServerIdFetcher;
import com.ishumei.mirror.cache.DeviceIdManager;
import com.ishumei.mirror.storage.NetworkResponse2;

public class SmAntiFraud {
    /** The fingerprint server's device-id request; the m4399.operate.server setting sends it to the stand-in. */
    private static final String DEVICE_ID_URL = "https://fp.shumei.example/deviceprofile/v4";
    public static SmOption option;
    private static ServerIdCallback serverIdCallback;

    public static void create(Context context, SmOption option) {
        NetworkResponse2.appContext = context.getApplicationContext();
        DeviceIdManager.getInstance().init(context.getFilesDir() + "/smsdk", "smsdk");
        SmAntiFraud.option = option;
        ServerIdFetcher.getInstance().request(DomainRecovery.redirect(DEVICE_ID_URL), context.getPackageName());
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
