/*
 * Sends phone verification requests for a UI that implements ValidatorCallback. validateSmsCode
 * posts the typed SMS code with the encoded phone number inside a loading indicator, and a result
 * code of 200 yields a RetValue for onVerifySuccess. requestPhoneCaptcha asks the server about the
 * captcha step and branches into onCaptchaRequired, a network-error toast, or showConfirm with the
 * server's config object. Both calls are asynchronous, and results arrive only through the
 * callback.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import cn.m4399.operate.ApiHost;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class PhoneValidator {

    private static final String VALIDATE_URL =
            "https://m.api.example/openapiv2/oauth-doPhoneValidate.html";
    /**
     * Sent as the type field of every successful RetValue.
     */
    private static final String SMS_TYPE = "1";

    /**
     * Every server result is routed here; the validator holds no other state, so one instance
     * serves repeated attempts.
     */
    private final ValidatorCallback callback;

    PhoneValidator(ValidatorCallback callback) {
        this.callback = callback;
    }

    /**
     * showLoading runs before the request and hideLoading after either branch, so the indicator
     * covers the whole request. The phone goes through ApiHost.encodeBase64Param while the code is
     * sent as typed.
     */
    void validateSmsCode(final String smsCode, final String phoneNo) {
        callback.showLoading();
        ChainedMap params =
                SdkFacade.getInstance()
                        .getCommonParams()
                        .chain("phone", ApiHost.encodeBase64Param("TiXOU", phoneNo))
                        .chain("sms_code", smsCode);

        HttpRequestBuilder request =
                HttpRequestBuilder.post().setUrl(VALIDATE_URL).addBodyParams(params);
        request.executeAsync(
                ApiResponse.class,
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only code 200 counts as success; any other code, network failures
                        // included, shows the result message as a toast and leaves the form open.
                        if (result.code() == 200) {
                            // The RetValue holds the raw phone and code, not the encoded form,
                            // plus the result message that the dialog later shows as a toast.
                            callback.onVerifySuccess(
                                    new RetValue()
                                            .chain("phone", phoneNo)
                                            .chain("sms_code", smsCode)
                                            .chain("type", SMS_TYPE)
                                            .chain("message", result.message()));
                        } else {
                            callback.showToast(result.message());
                        }
                        // Also runs after onVerifySuccess, so the callback must accept hideLoading
                        // after it has already closed itself.
                        callback.hideLoading();
                    }
                });
    }

    /**
     * Unlike validateSmsCode, this shows no loading indicator. The base params come from
     * getParams(verifiedNumber), the number the dialog was built with, while phone is the number
     * the user typed and is sent encoded.
     */
    void requestPhoneCaptcha(String phone, String verifiedNumber) {
        HttpRequestBuilder request =
                HttpRequestBuilder.post()
                        .setUrl("https://m.api.example/openapiv2/oauth-captcha.html")
                        .addBodyParams(
                                SdkFacade.getInstance()
                                        .getParams(verifiedNumber)
                                        .chain("phone", ApiHost.encodeBase64Param("TiXOU", phone)));
        request.executeAsync(
                ApiResponse.class,
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Code 200 means the captcha step must follow before an SMS can be
                        // requested.
                        if (result.code() == 200) {
                            callback.onCaptchaRequired();
                        } else if (result.isNetworkError()) {
                            ToastUtils.show(ResHelper.getStringId("m4399_network_error_no_connection"));
                        } else {
                            // For any other non-network failure the response's config object is
                            // passed on; it may be null, and showConfirm then does nothing.
                            JSONObject config = result.data().getJson().optJSONObject("config");
                            callback.showConfirm(config);
                        }
                    }
                });
    }

    public interface ValidatorCallback {
        void onVerifySuccess(RetValue value);

        void showToast(String msg);

        void showLoading();

        void hideLoading();

        void onCaptchaRequired();

        void showConfirm(JSONObject config);
    }
}
