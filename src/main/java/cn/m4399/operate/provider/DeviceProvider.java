/*
 * Gathers device, game, channel and user facts into a JSON body that the SDK sends as request
 * parameters, either in plain form or AES-encrypted. initialize() resolves the channel, loads the
 * stored ids, applies an optional model override file and records the game version. Later calls to
 * getUidJson, getDeviceParamsMap and getUidParams build the body on demand from that state plus
 * the current user and config. The encryptEnabled flag is set from outside, by the config fetch in
 * InitFlow, and decides whether the body goes out under "device" or "env". While the
 * "key_need_agree" preference is true, which is its default, only the basic fields are included.
 */
package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ExpiringValue;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.ChainedMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class DeviceProvider {
    @SuppressLint("SdCardPath")
    private static final String MODEL_FILE = "/mnt/sdcard/model.json";

    private final UdidProvider2 deviceInfo;
    private final UdidProvider udidProvider;
    private final ChannelResolver canalProvider;
    final AntiFraudProvider smProvider;
    private final AesCipher cipher;
    private final ChannelCache channelCache;

    /**
     * These start as the platform values and are replaced by loadModelFile when the override file
     * supplies them.
     */
    private String deviceModel = DeviceInfo.model;
    private String deviceModelVersion = DeviceInfo.systemVersion;
    private String screenResolution;

    private String gameVersion = "";
    private long gameVersionCode = 0;

    private String cloudId;
    /**
     * ConfigFetchTask sets this from the conf-init response. It stays false until then, so any
     * body built earlier goes out unencrypted.
     */
    boolean encryptEnabled;

    DeviceProvider() {
        channelCache =  new ChannelCache();
        smProvider = new AntiFraudProvider();
        canalProvider = new ChannelResolver();
        deviceInfo = new UdidProvider2();
        udidProvider = new UdidProvider();
        cipher = new AesCipher();
    }

    /**
     * The object is returned still open, without endObject, so callers can append keys such as UID
     * and close it themselves. SERVER_SERIAL is added only when the current user has a non-empty
     * server.
     */
    private JSONStringer buildDeviceJson() throws JSONException {
        SdkFacade sdk = SdkFacade.getInstance();
        OperateConfig config = OperateCenter.getInstance().getConfig();
        JSONStringer body = new JSONStringer()
                .object()
                .key("DEVICE_IDENTIFIER").value(getDeviceId())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkFacade.getSdkVersion())
                .key("GAME_KEY").value(null == config ? "" : config.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(AppContext.getContext().getPackageName())
                .key("RUNTIME").value(AppUtils.getChannelName())
                .key("CANAL_IDENTIFIER").value(canalProvider.getSavedChannel())
                .key("UDID").value(deviceInfo.getUdid())
                .key("DEBUG").value(null == config ? "" : String.valueOf(config.isDebugEnabled()))
                .key("VIP_INFO").value(sdk.getUser() == null ? "" : sdk.getUser().vipInfo)
                .key("TEAM").value(sdk.getCachedData() == null || sdk.getCachedData().teamInfo == null
                                   ? "" : sdk.getCachedData().teamInfo.team); // team
        String server = sdk.getUser() == null ? "" : sdk.getUser().server;
        if (!TextUtils.isEmpty(server)) {
            body.key("SERVER_SERIAL").value(server);
        }
        // Until agreement is recorded, the body stops here and leaves out the screen, model,
        // network and anti-fraud id fields. A missing preference counts as not agreed.
        if (Prefs.getBoolean("key_need_agree", true)) {
            return body;
        }

        body.key("SCREEN_RESOLUTION").value(getScreenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(deviceModelVersion)
                .key("SYSTEM_VERSION").value(DeviceInfo.systemVersion)
                .key("GAME_BOX_VERSION").value(AppUtils.getCachedVersionName())
                .key("NETWORK_TYPE").value(channelCache.getRefreshed());

        // A stored "game_mock_sm_key" value takes precedence over the anti-fraud id. When the
        // resulting value is empty, the key is left out entirely.
        String mockSmKey = Prefs.getString("game_mock_sm_key", smProvider.getDeviceId());
        if (!TextUtils.isEmpty(mockSmKey)) {
            body.key("DEVICE_IDENTIFIER_SM").value(mockSmKey);
        }

        return body;
    }

    private String buildUidJson(String uid) {
        String ret;
        try {
            // The object is closed here after UID. Any JSON error replaces the whole body with
            // "{}".
            ret = buildDeviceJson().key("UID").value(uid).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            ret = "{}";
        }

        return ret;
    }

    /**
     * Exactly one key is set. With encryption off, the plain JSON goes under "device". With it on,
     * the ciphertext goes under "env", unless encryption returned null, in which case the plain
     * JSON is sent under "device".
     */
    private ChainedMap<String, String> buildParams(String origin) {
        ChainedMap<String, String> params = new ChainedMap<>();
        if (!encryptEnabled) {
            params.put("device", origin);
            return params;
        }

        String encrypted = cipher.encrypt(origin);
        if (null == encrypted) {
            params.put("device", origin);
        } else {
            params.put("env", encrypted);
        }
        return params;
    }

    /**
     * Caches the network type for 60000 ms (one minute) through ExpiringValue, so repeated body
     * builds do not query it each time.
     */
    static class ChannelCache extends ExpiringValue<String> {
        public ChannelCache() {
            super(60000);
        }

        @Override
        protected String load() {
            return DeviceInfo.getNetworkType();
        }
    }

    /**
     * The value is computed once and then kept, for example "1080*1920". Later screen changes are
     * not reflected.
     */
    private String getScreenResolution() {
        if (screenResolution == null) {
            screenResolution = ResHelper.getScreenWidth() + "*" + ResHelper.getScreenHeight();
        }
        return screenResolution;
    }

    /**
     * The anti-fraud SDK starts only once agreement is recorded. The channel, stored ids and
     * version are loaded before the final log line, because that line builds the full body.
     */
    void initialize() {
        if (!Prefs.getBoolean("key_need_agree", true)) {
            smProvider.initSdk();
        }
        canalProvider.resolveChannel();
        deviceInfo.load();
        loadModelFile();
        gameVersion = AppUtils.getVersionName();
        gameVersionCode = AppUtils.getCachedCode();

        Logger2.debugFormat("DeviceProvider had init: %s", getUidJson());
    }

    void loadModelFile() {
        if (!FileUtils.exists(MODEL_FILE)) {
            return;
        }

        String json = FileUtils.readText(MODEL_FILE);
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            // CR, LF and tab characters are stripped before parsing. A file that still fails to
            // parse is logged and leaves the defaults unchanged.
            json = json.replaceAll("[\r\n\t]", "");
            JSONObject model = new JSONObject(json);
            // optString keeps the current value when a key is absent.
            deviceModel = model.optString("model", deviceModel);
            deviceModelVersion = model.optString("version", deviceModelVersion);
        } catch (JSONException error) {
            Logger2.debugValue(error.getMessage());
        }
    }

    void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    String getCanalId() {
        return canalProvider.getSavedChannel();
    }

    String getUdid() {
        return deviceInfo.getUdid();
    }

    void setUdid(String udid) {
        deviceInfo.saveUdid(udid);
    }

    /**
     * Returns "" when encryption is off, and null when the cipher fails.
     */
    String getEncryptedDeviceId() {
        return encryptEnabled ? cipher.encrypt(getUidJson()) : "";
    }

    /**
     * Builds a smaller body with no device or user fields. ConfigFetchTask sends it as conf-init
     * data before the encryption flag is known. A JSON error yields "{}".
     */
    String buildGameInfoJson() {
        OperateConfig config = OperateCenter.getInstance().getConfig();

        try {
            return new JSONStringer().object()
                    .key("SDK_VERSION").value(SdkFacade.getSdkVersion())
                    .key("GAME_KEY").value(null == config ? "" : config.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(AppContext.getContext().getPackageName())
                    .key("RUNTIME").value(AppUtils.getChannelName())
                    .key("CANAL_IDENTIFIER").value(canalProvider.getSavedChannel())
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    ChainedMap<String, String> getDeviceParamsMap() {
        return buildParams(getUidJson());
    }

    ChainedMap<String, String> getUidParams(String uid) {
        return buildParams(buildUidJson(uid));
    }

    /**
     * In cloud mode, when a cloud id has been set, that id string is returned in place of the JSON
     * body. Otherwise UID is the current user's uid, or "" when there is no user or no uid.
     */
    String getUidJson() {
        if (getConfig() != null && getConfig().isForCloud()
                && !TextUtils.isEmpty(cloudId)) {
            return cloudId;
        }
        UserModel user = SdkFacade.getInstance().getUser();
        String uid = null == user || null == user.uid ? "" : user.uid;
        return buildUidJson(uid);
    }

    OperateConfig getConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    /**
     * This is the persistent id from UdidProvider, which generates and stores a new one on first
     * use if none exists.
     */
    String getDeviceId() {
        return udidProvider.getUdid();
    }

    String getDeviceModel() {
        return deviceModel;
    }
}
