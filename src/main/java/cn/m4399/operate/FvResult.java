/*
 * Converts the outcome of a third-party face-verification SDK into a status code, a success flag,
 * the scores on success and the error fields on failure. A null result or null error maps to code
 * 422 with a localized placeholder description. An SDK error maps to its own numeric code, or to
 * 421 when that code is not numeric, and a success maps to 200. Callers can then read a joined
 * error text, test whether error fields are present or export the fields as a string map.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * The result from the third-party SDK:
 * <ul>
 * <li>Error details if it was unsuccessful;</li>
 * <li>Responses if successful.</li>
 * </ul>
 */
public class FvResult implements FaceResult {

    /**
     * A static instance with code 0 marked as successful; its public fields are mutable, so any
     * change is seen by every user of it.
     */
    static FvResult placeholder = new FvResult(0, true);

    public int code;
    private boolean success;

    // Responses if successful
    // 活体检测分数
    public String liveRate = "";
    // 人脸比对分数
    public String similarity = "";

    // Error details if it was unsuccessful;
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";

    /**
     * The string fields start empty, so the defaults are never null, although SDK getters may
     * still supply null.
     */
    private FvResult() {

    }

    private FvResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    static FvResult fromVerifyResult(@Nullable WbFaceVerifyResult result) {
        final FvResult entity = new FvResult();
        if (result == null) {
            entity.success = false;
            entity.code = 422;
            entity.errorDesc = ResHelper.getString(ResHelper.getStringId("fv_error_3rd_dummy"));
        } else if (!result.isSuccess()) {
            // On failure the entity built above is discarded and the result comes entirely from
            // fromError.
            return fromError(result.getError());
        } else {
            entity.code = 200;
            entity.success = true;
            entity.liveRate = result.getLiveRate();
            entity.similarity = result.getSimilarity();
        }

        return entity;
    }

    static FvResult fromError(@Nullable WbFaceError error) {
        final FvResult entity = new FvResult();
        entity.success = false;
        if (error != null) {
            entity.errorDomain = error.getDomain();
            entity.errorCode = error.getCode();
            entity.errorDesc = error.getDesc();
            entity.errorReason = error.getReason();
            // 421 is kept when the SDK code is not an integer. For example, code "41001" yields
            // 41001, while "E01" or null leaves 421.
            entity.code = 421;
            // 用原始错误做为status code
            try {
                entity.code = Integer.parseInt(error.getCode());
            } catch (Throwable ignored) {
            }
        } else {
            entity.code = 422;
            entity.errorDesc = ResHelper.getString(ResHelper.getStringId("fv_error_3rd_dummy"));
        }

        return entity;
    }

    /**
     * Turns any result into a success with code 200 but clears only errorDesc. The scores and the
     * other error fields are left as they were, so hasError can still return true.
     */
    public void markSuccess() {
        this.code = 200;
        this.success = true;
        this.errorDesc = "";
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Joins the non-empty parts with ":" in the order domain, code, description, reason. For
     * example, domain "A", code "" and description "timeout" give "A:timeout", and an empty string
     * comes back when all four parts are empty.
     */
    public String describeError() {
        if (success) {
            return "OK";
        } else {
            final String[] errors = {errorDomain, errorCode, errorDesc, errorReason};
            final StringBuilder sb = new StringBuilder();
            for (final String err : errors) {
                if (!TextUtils.isEmpty(err)) {
                    if (sb.length() != 0) {
                        sb.append(":");
                    }
                    sb.append(err);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Needs both domain and code to be non-empty; the null-result and null-error paths leave
     * domain empty, so they give false.
     */
    boolean hasError() {
        return !TextUtils.isEmpty(errorDomain) && !TextUtils.isEmpty(errorCode);
    }

    /**
     * Exports every text field plus the success flag as strings; the numeric code is not included.
     */
    public ChainedMap<String, String> toChainedMap() {
        return new ChainedMap<String, String>()
                .chain("isSuccess", String.valueOf(success))
                .chain("liveRate", liveRate)
                .chain("similarity", similarity)
                .chain("errorDomain", errorDomain)
                .chain("errorCode", errorCode)
                .chain("errorDesc", errorDesc)
                .chain("errorReason", errorReason);
    }

    @Override
    @NonNull
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
