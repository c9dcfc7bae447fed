/*
 * Sends a device-info request through the shared SdkManager queue and handles its result. The
 * request body is built on the first getBody call and kept, so retries send the same parameters,
 * and it is also stored in serverId. On success, onResponse saves the upload limits and the
 * returned device id, then releases SdkManager. On failure, the error listener reports the stored
 * body, maps positive error codes to -3 for the registered callback and clears serverId.
 * buildParams computes a flag from the scan configuration and an option before delegating to
 * RequestBodyBuilder.
 */
package com.ishumei.mirror.appscan;

import android.util.Log;

import com.ishumei.mirror.cache.retry.BackoffPolicy;
import com.ishumei.mirror.cache.retry.ResponseError;
import com.ishumei.mirror.cache.retry.Response.ErrorListener;
import com.ishumei.mirror.cache.retry.Response.ResponseListener;
import com.ishumei.mirror.request.DeviceInfoRequest;
import com.ishumei.mirror.request.SdkManager;
import com.ishumei.mirror.request.ServerIdResult;
import com.ishumei.mirror.smantifraud.SmAntiFraud;
import com.ishumei.mirror.storage.UploadThrottle;
import com.ishumei.mirror.cache.DeviceIdManager;
import com.ishumei.mirror.util.StringUtils;

public class ServerIdFetcher implements ResponseListener<ServerIdResult> {

    private static final String TAG = "Smlog";

    private static ServerIdFetcher instance = null;

    /**
     * Creates the singleton lazily; the method is synchronized so that concurrent first calls
     * still produce only one instance.
     */
    public static synchronized ServerIdFetcher getInstance() {
        if (instance == null)
            instance = new ServerIdFetcher();

        return instance;
    }

    private ServerIdFetcher() {
    }

    /**
     * Runs the same steps in the same order as onResponse: it saves the throttle limits, stores
     * the device id, then releases SdkManager.
     */
    private static void saveResult(ServerIdResult result) {
        Log.i(TAG, StringUtils.decodeHexInverted("8c8a9c9c9a8c8c"));

        UploadThrottle.getInstance().saveLimits(result.maxCount,
                result.windowSec);

        DeviceIdManager.getInstance().setDeviceId(result.getDeviceId(), true);

        SdkManager.getInstance().release();
    }

    /**
     * Holds the body built for the current request. The error listener passes it to ErrorReporter
     * and then resets it to null, and the single instance shares it across every request it makes.
     */
    String serverId;

    public final void request(String url, final String params) {
        DeviceInfoRequest deviceInforequest = new DeviceInfoRequest(url, params, this, new ErrorListener() {
            @Override
            public final void onError(ResponseError responseError) {
                // A failure with code 1902 is not reported. Every other code is forwarded together
                // with the stored body and the current config.
                if (responseError.code != 1902) {
                    ErrorReporter.report(params, serverId, ConfigManager.getInstance().getConfig());
                }

                int errorCode = responseError.code;
                // Positive codes collapse to -3 before they reach the callback, so 404 becomes -3,
                // while 0 or a negative code passes through unchanged.
                if (errorCode > 0) {
                    errorCode = -3;
                }
                if (SmAntiFraud.getServerIdCallback() != null) {
                    SmAntiFraud.getServerIdCallback().onError(errorCode);
                }
                serverId = null;
            }
        }) {
            @Override
            public final byte[] getBody() {
                try {
                    // The body is built only while requestBody is null, so a retry reuses it. If
                    // building throws, requestBody is reset to null and super.getBody then runs
                    // with no body set.
                    if (requestBody == null) {
                        requestBody = ServerIdFetcher.buildParams();  // 添加到对象中,重试时能使用同一个参数
                        serverId = requestBody;
                    }
                } catch (Exception e) {
                    requestBody = null;
                    ExceptionLogger.Holder.instance.log(e);
                }
                return super.getBody();
            }
        };

        deviceInforequest.setBackoffPolicy(new BackoffPolicy(30000, 0, 0.0F));
        SdkManager.getInstance().add(deviceInforequest);
    }

    private static String buildParams() {
        int opt = 1;
        ScanConfig scanConfig = ConfigManager.getInstance().getConfig();
        // opt stays 1 when no config exists. It drops to 0 only when a config is present and has
        // file scanning disabled.
        if (scanConfig != null && !scanConfig.isFileScanEnabled()) {
            opt = 0;
        }

        // Bit 0 comes from the primary-flag option and bit 1 from opt. For example, the option
        // enabled with file scanning on gives 1 | 2 = 3, and both off give 0.
        int flag = SmAntiFraud.option.isPrimaryFlagEnabled() ? 1 : 0;
        if (opt != 0) {
            flag = flag | 2;
        }

        return RequestBodyBuilder.getInstance().build(flag);
    }

    @Override
    public void onResponse(final ServerIdResult response) {
        Log.i(TAG, StringUtils.decodeHexInverted("8c8a9c9c9a8c8c"));

        // The limits come from the response's maxCount and windowSec fields and are saved before
        // the device id is stored and SdkManager is released.
        UploadThrottle.getInstance().saveLimits(response.maxCount,
                response.windowSec);

        DeviceIdManager.getInstance().setDeviceId(response.getDeviceId(), true);

        SdkManager.getInstance().release();
    }
}
