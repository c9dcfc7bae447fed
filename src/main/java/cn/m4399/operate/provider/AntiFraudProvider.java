package cn.m4399.operate.provider;

import cn.m4399.operate.AppContext;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

/**
 * The bridge to the Shumei device-fingerprint SDK: started once the player agreed to the privacy
 * terms, then asked for its device id ("" while it has none).
 */
class AntiFraudProvider {
    void initSdk() {
        SmAntiFraud.create(AppContext.getContext(), new SmAntiFraud.SmOption());
    }

    String getDeviceId() {
        return SmAntiFraud.getDeviceId();
    }
}
