package cn.m4399.operate.provider;

import cn.m4399.operate.Prefs;

/**
 * The "UDID" device param: empty until one is saved, then kept in the prefs.
 */
class UdidProvider2 {
    private static final String KEY_UDID = "key_udid";
    private String udid = "";

    void load() {
        udid = Prefs.getString(KEY_UDID, "");
    }

    String getUdid() {
        return udid;
    }

    void saveUdid(String udid) {
        this.udid = udid;
        Prefs.putString(KEY_UDID, udid);
    }
}
