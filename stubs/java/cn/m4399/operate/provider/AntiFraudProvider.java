// Stand-in for the SDK's bridge to the Shumei anti-fraud device-id SDK (com.ishumei.mirror), whose
// entry class SmAntiFraud is not in the tree: it answers as a device where that SDK gave no id, so
// DeviceProvider leaves DEVICE_IDENTIFIER_SM out.
package cn.m4399.operate.provider;

class AntiFraudProvider {
    void initSdk() {
    }

    String getDeviceId() {
        return "";
    }
}
