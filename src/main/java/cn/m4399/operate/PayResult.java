package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The result of the recharge under way: its code, what the status page shows for it, and the URL
 * its status is queried at.
 */
public class PayResult {
    public int code;
    public String message;
    public String details;
    public String tips;
    public int resultCode;
    public int icon;
    public int color;
    public int subject;
    public String label;
    private String statusUrl;

    public PayResult(int code) {
        setCode(code);
    }

    /**
     * Also picks the page's icon, colour and title: 0 and 41 paid, 2 and below processing, any
     * other code failed.
     */
    public PayResult setCode(int code) {
        this.code = code;
        String state = isSuccess() ? "success" : code <= 2 ? "processing" : "failed";
        icon = ResHelper.getDrawableId("m4399_ope_pay_status_" + state + "_ic");
        color = ResHelper.getColorId("m4399_ope_pay_status_" + state);
        subject = ResHelper.getStringId("m4399_ope_pay_status_" + state);
        label = ResHelper.getString(subject);
        return this;
    }

    public PayResult setMessage(String message) {
        this.message = message;
        this.details = message;
        return this;
    }

    public PayResult setDetails(int resId) {
        return setMessage(ResHelper.getString(resId));
    }

    public PayResult setTips(int resId) {
        tips = ResHelper.getString(resId);
        return this;
    }

    public PayResult setTips(int resId, int arg) {
        tips = ResHelper.getFormattedStringById(resId, arg);
        return this;
    }

    public PayResult setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public boolean isSuccess() {
        return code == 0 || code == 41;
    }

    public void record(String url) {
        statusUrl = url;
    }

    /**
     * The URL recorded from the pay page, else the order's status query at the pay API.
     */
    public String getStatusUrl() {
        if (statusUrl == null && AppContext2.getInstance().getOrder() != null) {
            return ApiHost.payNotifyUrl + "?ac=display&order=" + AppContext2.getInstance().getOrder().getOrderId();
        }
        return statusUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayResult{code=" + code + ", message='" + message + "', resultCode=" + resultCode
                + ", statusUrl='" + statusUrl + "'}";
    }
}
