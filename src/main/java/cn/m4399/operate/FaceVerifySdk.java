/*
 * Process-wide entry point for face verification. init stores the client config and options and
 * builds a base parameter map from the config name, group and package name. The two request
 * methods hand that config to the detect and check API objects. init must run first, since config
 * and extraParams stay null until then.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.support.ChainedMap;

import java.util.Map;
import java.util.Set;

public class FaceVerifySdk {
    private static final String TAG = "FV";
    private static final FaceVerifySdk INSTANCE = new FaceVerifySdk();
    private final FaceDetectApi detectApi = new FaceDetectApi();
    private final FaceCheckApi checkApi = new FaceCheckApi();
    private ChainedMap<String, String> extraParams;
    private FvClient config;
    private FvOptions callback;

    private FaceVerifySdk() {
    }

    public static FaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "1.0.1-SNAPSHOT+8";
    }

    public void init(Context context, FvClient config, FvOptions callback) {
        this.config = config;
        this.callback = callback;
        extraParams = ParamsBuilder.create(
                config.name, config.group, context.getPackageName()
        );

        Logger2.debugFormat("Initialize Acme Face Verify: %s, %s", this.config, this.callback);
    }

    public FvClient getConfig() {
        return config;
    }

    public FvOptions getCallback() {
        // Falls back to a default FvOptions, created once and kept, when init received null or was
        // never called.
        if (callback == null) {
            callback = new FvOptions();
        }
        return callback;
    }

    public void startVerify(FvWorkOrder order, ResultCallback4<FaceVerifyArgs> callback) {
        detectApi.requestFaceDetect(config, order, callback);
    }

    public void requestStatus(String verifyId, int times, ResultCallback4<ApiResponse> callback) {
        checkApi.requestCheck(config, verifyId, times, callback);
    }

    /**
     * Copies entry by entry into a new map, so callers can add request-specific params without
     * changing the shared base set.
     */
    public final ChainedMap<String, String> copyExtraParams() {
        final Set<Map.Entry<String, String>> entries = this.extraParams.entrySet();
        final ChainedMap<String, String> params = new ChainedMap<>();
        for (Map.Entry<String, String> entry : entries) {
            params.put(entry.getKey(), entry.getValue());
        }

        return params;
    }
}
