/*
 * Parses the server response that starts face verification and turns it into the inputs the
 * face-verify SDK expects. isSuccess stores the response code, and parse branches on that stored
 * code, so isSuccess must be called first. Code 200 carries the session fields, which are later
 * exported as SDK InputData, a launch Bundle or a string map. Code 201 carries only an isSuccess
 * flag.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FaceVerifyArgs implements ResponseParser {
    /**
     * Read when each instance is created, so changing it affects only instances created
     * afterwards.
     */
    public static FaceVerifyStatus.Mode defaultMode = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public String keyLicence;
    private FaceVerifyStatus.Mode verifyMode = defaultMode;
    public int code;
    public int successFlag;
    @Override
    public boolean isSuccess(int status, JSONObject raw) {
        // Stored for parse, which branches on it.
        code = raw.optInt("code");
        // Code 201 is accepted without any field checks.
        if (code == 201) {
            return true;
        }

        // Code 200 also requires a non-empty "result" with non-empty faceId and agreementNo under
        // it; every other code gives false.
        return code == 200
                && new JsonChecker().requireNotEmpty("result")
                .requireNotEmpty("result", "faceId")
                .requireNotEmpty("result", "agreementNo")
                .check(raw);
    }

    public Bundle toBundle(FvOptions options) {
        Bundle params = new Bundle();
        // Wraps the InputData under "inputData", takes language, color, video and voice from the
        // options, and fixes the remaining flags; both result pages are turned off.
        params.putSerializable("inputData", toInputData());
        params.putString("WBFaceVerifyLanguage", options.language);
        // 是否展示结果页
        params.putBoolean("showSuccessPage", false);
        params.putBoolean("showFailPage", false);
        // 颜色模式
        params.putString("colorMode", options.color);
        // 是否录制视频
        params.putBoolean("videoUpload", options.isRecordVideo);
        // 是否播放声音
        params.putBoolean("playVoice", options.isPlayVoice);
        // 个性化设置
        String info = "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！";
        params.putString("customerLongTip", info);
        // 证件选择
        params.putString("compareType", "idCard");
        // 是否保存日志
        params.putBoolean("isEnableLog", false);
        return params;
    }

    @Override
    public void parse(JSONObject raw) {
        // Reads keys directly from the object it is given. A code other than 200 or 201 leaves
        // every field unchanged.
        if (code == 200) {
            faceId = raw.optString("faceId");
            agreementNo = raw.optString("agreementNo");
            openApiAppId = raw.optString("openApiAppId");
            openApiAppVersion = raw.optString("openApiAppVersion");
            openApiNonce = raw.optString("openApiNonce");
            openApiUserId = raw.optString("openApiUserId");
            openApiSign = raw.optString("openApiSign");
            // A missing verifyMode defaults to "GRADE"; a name that is not an enum constant makes
            // Enum.valueOf throw IllegalArgumentException.
            String mode = raw.optString("verifyMode", "GRADE");
            verifyMode = FaceVerifyStatus.Mode.valueOf(mode);
            keyLicence = raw.optString("keyLicence");
        } else if (code == 201) {
            successFlag = raw.optInt("isSuccess");
        }
    }

    public boolean isComplete() {
        // openApiAppVersion and openApiNonce are not required for completeness.
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId)
                && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign)
                && !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        WbCloudFaceVerifySdk.InputData inputData;
        inputData = new WbCloudFaceVerifySdk.InputData(
                faceId, agreementNo, openApiAppId, openApiAppVersion,
                openApiNonce, openApiUserId, openApiSign,
                verifyMode, keyLicence);
        return inputData;
    }

    public ChainedMap<String, String> toChainedMap() {
        return new ChainedMap<String, String>()
                .chain("faceId", faceId)
                .chain("agreementNo", agreementNo)
                .chain("openApiAppId", openApiAppId)
                .chain("openApiAppVersion", openApiAppVersion)
                .chain("openApiNonce", openApiNonce)
                .chain("openApiUserId", openApiUserId)
                .chain("openApiSign", openApiSign)
                .chain("verifyMode", String.valueOf(verifyMode))
                .chain("keyLicence", keyLicence)
                .chain("isSuccess", String.valueOf(successFlag));
    }

    @NonNull
    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + successFlag +
                '}';
    }
}
