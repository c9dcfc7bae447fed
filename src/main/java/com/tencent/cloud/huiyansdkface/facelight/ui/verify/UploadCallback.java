/*
 * Handles the response to the video-and-image upload for the reflect-mode comparison and turns it
 * into the fragment's result fields before calling finishWithResult. onStart arms a QueryCountDown
 * on the first attempt only. onFailed retries network errors by calling sendUploadRequest again
 * with the bytes and request data held here, and onSuccess decrypts the body and maps the result
 * code. Every path reads and writes shared fragment fields: hasResult gates late callbacks,
 * uploadRetryCount counts attempts across retries, and resultCode, resultMsg, resultTip, sign and
 * riskInfo carry the outcome.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.text.TextUtils;
import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.facelight.common.crypto.CryptoUtil;
import com.tencent.cloud.huiyansdkface.facelight.net.GetGradeFaceCompareResult;
import com.tencent.cloud.huiyansdkface.facelight.net.model.request.actlight.FlashReq;
import com.tencent.cloud.huiyansdkface.facelight.net.model.result.CompareResult;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.record.WeMediaManager;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;

import java.io.IOException;
import java.util.Properties;

class UploadCallback implements WeReq.Callback {

    /**
     * Keeps the request inputs so a network retry resends the same payload. isGm selects which
     * response field holds the ciphertext, decryptKey is the key given to CryptoUtil.decrypt, and
     * enKey is only reported when decryption fails.
     */
    UploadCallback(FaceLiveFragment fragment, byte[] videoBytes, byte[] imageBytes, String sessionId,
                   String transactionId, String requestId, FlashReq flashReq,
                   boolean isGm, String decryptKey, String enKey) {
        this.fragment = fragment;
        this.videoBytes = videoBytes;
        this.imageBytes = imageBytes;
        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.requestId = requestId;
        this.flashReq = flashReq;
        this.isGm = isGm;
        this.decryptKey = decryptKey;
        this.enKey = enKey;
    }

    final FaceLiveFragment fragment;
    private final byte[] videoBytes;
    private final byte[] imageBytes;
    private final String sessionId;
    private final String transactionId;
    private final String requestId;
    private final FlashReq flashReq;
    private final boolean isGm;
    private final String decryptKey;
    private final String enKey;

    @Override
    public void onStart(WeReq req) {
        // 仅首次请求计时
        if (fragment.uploadRetryCount == 0) {
            WLogger.d(FaceLiveFragment.TAG, "first compareRequest begin");
            // 初始化计时器，用于查询会话最终结果
            String totalStr = fragment.sdkParams.getServerConfig().getQueryPeriod();
            // The server-configured query period serves as the total duration, the tick interval
            // is half of it, and the polling period equals it. For example, "6000" gives a 6000 ms
            // countdown ticking every 3000 ms that, if there is still no result, polls every 6000
            // ms. A non-numeric string makes parseLong throw NumberFormatException.
            long total_ms = Long.parseLong(totalStr);
            // The timer is stored on the fragment and starts only while uploadRetryCount is 0, so
            // attempts made after a retry has raised the count do not arm another one.
            fragment.queryTimer = new QueryCountDown(this, total_ms, total_ms / 2, total_ms).start();
        }
    }

    @Override
    public void onFinish() {
        WLogger.d(FaceLiveFragment.TAG, "upload onFinish!need delete video.");
        // Runs when the request ends, whether it succeeded or failed, and clears the fragment's
        // video buffer and the media manager's video bytes. A retry takes its bytes from this
        // callback's own fields.
        fragment.videoBuffer.reset();
        WeMediaManager.getInstance().resetVideoByte();
    }

    @Override
    public void onFailed(WeReq req, WeReq.ErrType errType, int responseCode,
                         String responseError, IOException exception) {

        // Once hasResult is true the outcome is already decided, so a late failure must not
        // overwrite the result fields or call finishWithResult again.
        if (fragment.hasResult) {
            WLogger.d(FaceLiveFragment.TAG, "Already getResult,no need handle upload result");
            return;
        }

        WLogger.e(FaceLiveFragment.TAG, "upload onFailed！" + errType + "," + responseCode + "," + responseError);
        // The network error is reported only on the first failure, so retries do not report it
        // again.
        if (fragment.uploadRetryCount == 0) {
            ReportManager.getInstance().reportError(fragment.getActivity(),
                    "facepage_upload_network_error", errType + "," + responseCode + "+" + responseError, null);
        }

        // Only NETWORK errors are retried. Every other error type ends the flow at once with
        // 51100, with the response code and error folded into resultMsg.
        if (errType != WeReq.ErrType.NETWORK) {
            //非网络异常直接错误返回！
            fragment.resultCode = "51100"; //51100 网络异常
            fragment.resultMsg = "code=" + responseCode + "msg=" + responseError;
            fragment.resultTip = "网络异常";
            fragment.finishWithResult(false, "WBFaceErrorDomainCompareNetwork");
            return;
        }

        // 网络连接异常重试
        WLogger.d(FaceLiveFragment.TAG, "check is need retry");
        String totalRetryCountStr = fragment.sdkParams.getServerConfig().getUploadRetryCount();
        // parseInt throws NumberFormatException on a non-numeric configured value.
        int totalRetryCount = Integer.parseInt(totalRetryCountStr);
        WLogger.d(FaceLiveFragment.TAG, "total=" + totalRetryCount + ",cur=" + fragment.uploadRetryCount);
        // With a configured count of 2, the first network failure moves uploadRetryCount from 0 to
        // 1 and resends, and the second moves it from 1 to 2 and resends. The third finds 2 < 2
        // false and finishes with 51100. A count of 0 or less disables retrying.
        if (!fragment.hasResult
                && totalRetryCount > 0 && fragment.uploadRetryCount < totalRetryCount) {

            WLogger.d(FaceLiveFragment.TAG, "need retry");
            fragment.uploadRetryCount++;
            // The network tip is shown on the first retry and left visible; this code never hides
            // it.
            if (fragment.networkTipView.getVisibility() != View.VISIBLE) {
                WLogger.d(FaceLiveFragment.TAG, "show network bad tips.");
                fragment.networkTipView.setVisibility(View.VISIBLE);
            }
            // Reports the new attempt number, then resends the same bytes, ids and FlashReq
            // through sendUploadRequest.
            ReportManager.getInstance().reportEvent(fragment.appContext,
                    "facepage_upload_retry", String.valueOf(fragment.uploadRetryCount), null);

            // retry
            fragment.sendUploadRequest(videoBytes, imageBytes, sessionId,
                    transactionId, requestId, flashReq);

        } else {
            //重试超过上限的错误直接返回！
            fragment.resultCode = "51100"; //51100 网络异常
            fragment.resultMsg = "code=" + responseCode + "msg=" + responseError;
            fragment.resultTip = "网络异常";
            fragment.finishWithResult(false, "WBFaceErrorDomainCompareNetwork");
        }
    }

    public void handleUploadResult(WeReq req, GetGradeFaceCompareResult.GetResultReflectModeResponse baseResponse) {
        if (fragment.hasResult) {
            WLogger.d(FaceLiveFragment.TAG, "Already getResult,no need handle upload result!");
            return;
        }

        WLogger.d(FaceLiveFragment.TAG, "upload onSuccess");
        // A null response, including a null passed through onSuccess, ends with 51200 and clears
        // sign and riskInfo, so the result carries neither.
        if (baseResponse == null) {
            WLogger.i(FaceLiveFragment.TAG, "Reflect Mode upload failed! baseResponse is null！");
            fragment.resultCode = "51200";
            fragment.resultMsg = "Reflect Mode upload failed! baseResponse is null！";
            fragment.resultTip = "报文解析异常";
            fragment.sign = null;
            fragment.riskInfo = null;
            ReportManager.getInstance().reportEvent(fragment.getActivity(),
                    "facepage_upload_server_error", fragment.resultCode + "+" + fragment.resultMsg, null);
            fragment.finishWithResult(false, "WBFaceErrorDomainSeverFailed");
            return;
        }

        String resultEncryBody;
        // With isGm the ciphertext is in encryptBody, otherwise in enMsg. The same flag goes to
        // CryptoUtil.decrypt below, so field choice and scheme match.
        if (isGm) {
            resultEncryBody = baseResponse.encryptBody;
        } else {
            resultEncryBody = baseResponse.enMsg;
        }

        // A null or empty ciphertext ends with 51200, and the server's code, msg and debugMsg are
        // appended to resultMsg for diagnosis.
        if (TextUtils.isEmpty(resultEncryBody)) {
            WLogger.i(FaceLiveFragment.TAG, "upload failed,enMsg is null！"
                    + baseResponse.code + ","
                    + baseResponse.msg + ","
                    + baseResponse.debugMsg);

            fragment.resultCode = "51200";
            fragment.resultMsg = "upload failed!enMsg is null！"
                    + baseResponse.code + ","
                    + baseResponse.msg + ","
                    + baseResponse.debugMsg;
            fragment.resultTip = "报文解析异常";
            fragment.sign = null;
            fragment.riskInfo = null;
            ReportManager.getInstance().reportEvent(fragment.getActivity(), "facepage_upload_server_error", fragment.resultCode + "+" + fragment.resultMsg, null);
            fragment.finishWithResult(false, "WBFaceErrorDomainSeverFailed");
        } else {

            // 解析数据
            CompareResult result;
            try {
                // Any exception while decrypting or mapping into CompareResult ends with 11002.
                // The enKey and isGm flag are attached to the report to show which key and scheme
                // were used.
                result = CryptoUtil.decrypt(isGm, resultEncryBody, CompareResult.class, decryptKey);
            } catch (Exception e) {
                e.printStackTrace();
                WLogger.w(FaceLiveFragment.TAG, "Compare Result decry failed！" + e.toString());
                fragment.resultCode = "11002"; //11002 业务数据加解密失败
                fragment.resultMsg = "Compare Result decry failed！ " + e.toString();
                fragment.resultTip = "报文解析失败";
                fragment.sign = null;
                fragment.riskInfo = null;
                Properties properties = new Properties();
                properties.setProperty("enKey", enKey);
                properties.setProperty("isGm", String.valueOf(isGm));
                ReportManager.getInstance().reportEvent(fragment.getActivity(),
                        "faceservice_data_serialize_decry_fail", fragment.resultMsg, properties);
                ReportManager.getInstance().reportEvent(fragment.getActivity(),
                        "facepage_upload_server_error", fragment.resultMsg, null);
                fragment.finishWithResult(false, "WBFaceErrorDomainSeverFailed");
                return;
            }
            WLogger.i(FaceLiveFragment.TAG, "Reflect Mode upload success!" + result.toString());

            // 解析成功
            fragment.resultCode = String.valueOf(result.code);
            fragment.resultMsg = result.msg;
            fragment.resultTip = result.msg;
            // This method only ever sets retryFlag to "1" and never clears it, so a value set by
            // an earlier response survives later ones.
            if ("1".equals(result.retry)) {
                fragment.retryFlag = "1";
            }
            fragment.sign = result.sign;
            fragment.liveRate = result.liveRate;
            fragment.similarity = result.similarity;
            // Missing scores are replaced with placeholder text, so both fields are non-null from
            // here on.
            if (fragment.liveRate == null) {
                fragment.liveRate = "分数为空";
            }
            if (fragment.similarity == null) {
                fragment.similarity = "分数为空";
            }
            fragment.riskInfo = result.riskInfo;
            // The isRecorded value becomes the bizNo part of the error domain built for
            // server-side failures below.
            String bizNo = result.isRecorded;

            // An empty result code is treated as a malformed response: it ends with 51200 and an
            // error domain built from bizNo.
            if (TextUtils.isEmpty(fragment.resultCode)) {
                WLogger.e(FaceLiveFragment.TAG, "Reflect Mode upload failed! faceCode is null!");
                fragment.resultCode = "51200";
                fragment.resultMsg = "Reflect Mode upload failed! faceCode is null!";
                fragment.resultTip = "报文解析异常";
                ReportManager.getInstance().reportEvent(fragment.getActivity(), "facepage_upload_server_error", fragment.resultCode + "+" + fragment.resultMsg, null);
                String errorDomain = fragment.buildErrorDomain(
                        "WBFaceErrorDomainCompareServer", bizNo);
                fragment.finishWithResult(false, errorDomain);
                return;
            }

            // Code "0" is the only success; every other non-empty code is a verification failure.
            if ("0".equals(fragment.resultCode)) {
                WLogger.i(FaceLiveFragment.TAG, "Reflect Mode verify success!");
                ReportManager.getInstance().reportEvent(fragment.getActivity(), "facepage_upload_response", null, null);
                fragment.finishWithResult(true, null);
            } else {
                WLogger.i(FaceLiveFragment.TAG, "Reflect Mode verify failed!");
                // For this code the fragment resets and restarts the flow instead of finishing,
                // and no server error event is reported.
                if ("66660018".equals(fragment.resultCode)) {
                    fragment.resetForRetry();
                    fragment.restartFlow();
                    return;
                }
                ReportManager.getInstance().reportEvent(fragment.getActivity(), "facepage_upload_server_error", fragment.resultCode + "+" + fragment.resultMsg, null);
                String errorDomain = fragment.buildErrorDomain(
                        "WBFaceErrorDomainCompareServer", bizNo);
                fragment.finishWithResult(false, errorDomain);
            }
        }

    }

    @Override
    public void onSuccess(WeReq req, Object baseResponse) {
        // The cast assumes the request was built for GetResultReflectModeResponse. Any other type
        // throws ClassCastException, while null reaches the null-response branch.
        handleUploadResult(req, (GetGradeFaceCompareResult.GetResultReflectModeResponse) baseResponse);
    }

}
