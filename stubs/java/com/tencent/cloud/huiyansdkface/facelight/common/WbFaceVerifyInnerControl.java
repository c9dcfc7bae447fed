// Stand-in for the Tencent face SDK's session state (com.tencent.cloud.huiyansdkface.facelight.common.WbFaceVerifyInnerControl),
// not in this tree. Its settings are the SDK defaults; the server config Tencent would send is not fetched here.
package com.tencent.cloud.huiyansdkface.facelight.common;

import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceContant;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import java.util.Properties;

/**
 * Singleton session state for one verify run: start stores the order number and result listener
 * and clears the finished flag, which markFinished sets and isHandled reads; settings are fixed
 * (black color mode, face finding on, no video recording, query period "4000", upload retry count
 * "0"), and reportFinish only goes to ReportManager's log.
 */
public class WbFaceVerifyInnerControl {
    private static final WbFaceVerifyInnerControl INSTANCE = new WbFaceVerifyInnerControl();

    private final SdkSetting sdkSetting = new SdkSetting();
    private final KycWording kycWording = new KycWording();
    private final ServerConfig serverConfig = new ServerConfig();
    private WbCloudFaceVerifySdk.FaceVerifyResultListener callback;
    private String orderNo;
    private int retryCount;
    private boolean finished;

    public static WbFaceVerifyInnerControl getInstance() {
        return INSTANCE;
    }

    public static class SdkSetting {
        private String colorMode = WbCloudFaceContant.BLACK;
        private boolean needFindFace = true;
        private boolean needRecordVideo = false;

        public String getColorMode() {
            return colorMode;
        }

        public boolean isNeedFindFace() {
            return needFindFace;
        }

        public boolean isNeedRecordVideo() {
            return needRecordVideo;
        }
    }

    public static class KycWording {
        public String kyc_try_again = "再试一次";
        public String kyc_no_more = "不再尝试";
        public String kyc_make_sure = "确定";
        public String kyc_cancel = "取消";
    }

    public static class ServerConfig {
        private String queryPeriod = "4000";
        private String uploadRetryCount = "0";

        public String getQueryPeriod() {
            return queryPeriod;
        }

        public String getUploadRetryCount() {
            return uploadRetryCount;
        }
    }

    public SdkSetting getSdkSetting() {
        return sdkSetting;
    }

    public KycWording getKycWording() {
        return kycWording;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public boolean isCdnYtVideoEnabled() {
        return false;
    }

    public void start(String orderNo, WbCloudFaceVerifySdk.FaceVerifyResultListener callback) {
        this.orderNo = orderNo;
        this.callback = callback;
        finished = false;
    }

    public WbCloudFaceVerifySdk.FaceVerifyResultListener getCallback() {
        return callback;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void markFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isHandled() {
        return finished;
    }

    public void reportFinish(Context context, String code, Properties properties) {
        ReportManager.getInstance().reportEvent(context, "facepage_returnresult", code, properties);
    }
}
