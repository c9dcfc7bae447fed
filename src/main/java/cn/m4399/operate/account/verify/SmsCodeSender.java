/*
 * Runs the image-captcha-then-SMS sequence for a phone number. requestCaptcha fetches a captcha
 * image, stores its captcha_id and delivers a decoded Bitmap. sendSmsCode later posts that stored
 * id with the user's answer and the encoded phone number. The id is the only state shared between
 * the two calls, so requestCaptcha must succeed first for sendSmsCode to carry an id. All outcomes
 * reach SmsSendCallback asynchronously.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiHost;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

class SmsCodeSender {

    private static final String SMS_URL =
            "https://m.api.example/openapiv2/oauth-smPhoneSms.html";
    private final SmsSendCallback callback;
    /**
     * Replaced on each successful captcha response; null before the first one, and a failed
     * request leaves the previous value.
     */
    private String captchaId;

    SmsCodeSender(SmsSendCallback callback) {
        this.callback = callback;
    }

    /**
     * Here the phone goes into getParams, whereas sendSmsCode passes verifiedNumber there and
     * sends the phone as a separate encoded field.
     */
    void requestCaptcha(String phone) {
        final HttpRequestBuilder request =
                HttpRequestBuilder.post()
                        .setUrl("https://m.api.example/openapiv2/oauth-captcha.html")
                        .addBodyParams(SdkFacade.getInstance().getParams(phone));
        request.executeAsync(
                ApiResponse.class,
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        if (result.code() == 200) {
                            JSONObject object = result.data().getJson();
                            // optString gives an empty string when captcha_id is absent.
                            captchaId = object.optString("captcha_id");
                            // The image field is decoded from Base64 into bytes; BitmapFactory
                            // returns null for bytes it cannot decode, and that null is passed on
                            // to onCaptchaImage.
                            byte[] decode =
                                    Base64.decode(object.optString("image"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            callback.onCaptchaImage(bitmap);
                        } else {
                            callback.onCaptchaFailed(result.message());
                        }
                    }
                });
    }

    void sendSmsCode(final String captcha, final String phoneNumber, String verifiedNumber) {
        final HttpRequestBuilder request =
                HttpRequestBuilder.post()
                        .setUrl(SMS_URL)
                        .addBodyParams(
                                SdkFacade.getInstance()
                                        .getParams(verifiedNumber)
                                        .chain("captcha_id", captchaId)
                                        .chain("captcha_code", (captcha != null && !captcha.isEmpty()) ? captcha : "")
                                        .chain("phone", ApiHost.encodeBase64Param("TiXOU", phoneNumber)));
        request.executeAsync(
                ApiResponse.class,
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        int code = result.code();

                        // Code 200 means the SMS was sent, and 10211 is mapped to the local
                        // invalid-number string. Every other code forwards the server message to
                        // onSmsSendFailed.
                        if (code == 200) {
                            callback.onSmsSent();
                        } else if (code == 10211) {
                            // 号码格式不合法
                            callback.onPhoneNumberError(
                                    ResHelper.getString(
                                            ResHelper.getStringId("m4399_ope_verify_sms_phone_number_err_text")));
                        } else {
                            callback.onSmsSendFailed(result.message());
                        }
                    }
                });
    }

    public interface SmsSendCallback {
        void onSmsSent();

        void onSmsSendFailed(String message);

        void onCaptchaImage(Bitmap bitmap);

        void onCaptchaFailed(String message);

        void onPhoneNumberError(String message);
    }
}
