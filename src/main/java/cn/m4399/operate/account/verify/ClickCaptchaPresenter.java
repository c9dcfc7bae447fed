/*
 * Drives the click captcha. loadCaptcha fetches a Base64 image and the characters to click,
 * decodes the bitmap, stores the captchaId and formats the prompt. submitPoints then sends the
 * clicked points as JSON, with that captchaId, to the click check endpoint. Load results reach
 * ClickPresenterView through onCaptchaLoaded/onLoadError, and check results through
 * onSuccess/onError. Each successful load overwrites captchaId, so a submission refers to the
 * latest loaded image.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {
    private static final String CLICK_CHECK_URL = "https://m.4399api.com/captcha/click-check.html";
    /**
     * Set by each successful load; null before the first one.
     */
    private String captchaId;
    private final ClickPresenterView v;

    ClickCaptchaPresenter(ClickPresenterView liveData) {
        v = liveData;
    }

    public interface ClickPresenterView {
        void onSuccess(RetValue value);

        void onError(String message);

        void onCaptchaLoaded(Bitmap bitmap, String chars);

        void onLoadError(String message);
    }

    // Builds the JSON payload of the clicked points on the 544x306 image
    private String encodePoints(List<Pair<Integer, Integer>> points) {
        // Example: points (10,20) and (30,40) give
        // {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"w\":").append(544).append(",\"h\":")
                .append(306).append(",\"c\":[");
        for (Pair<Integer, Integer> pos : points) {
            sb.append("{\"x\":").append(pos.first);
            sb.append(",\"y\":").append(pos.second);
            sb.append("},");
        }
        // Drops the comma left after the last point object.
        int last = sb.lastIndexOf(",");
        sb.replace(last, last + 1, "");
        sb.append("]}");
        return sb.toString();
    }

    /**
     * url is the full request address supplied by the caller.
     */
    void loadCaptcha(String url) {
        HttpRequestBuilder.get()
                .setUrl(url)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        if (result.code() == 100) {
                            JSONObject resp = result.data().getJson();
                            // Turns the Base64 img field into a Bitmap; decodeByteArray returns
                            // null if the bytes are not a decodable image.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    Base64.decode(resp.optString("img"), Base64.DEFAULT),
                                    0, Base64.decode(resp.optString("img"), Base64.DEFAULT).length);
                            captchaId = resp.optString("captchaId");
                            // The server's text value is inserted into the localized prompt
                            // template that accompanies the image.
                            String finalText = ResHelper.getFormattedStringById(ResHelper.getStringId(
                                    "m4399_ope_verify_click_captcha_text"), new Object[]{resp.optString("text")});
                            v.onCaptchaLoaded(bitmap, finalText);
                        } else {
                            v.onLoadError(result.message());
                        }
                    }
                });
    }

    /**
     * pos must already be scaled to the 544x306 image, which is what ClickVerifyView produces.
     */
    void submitPoints(List<Pair<Integer, Integer>> pos) {
        HttpRequestBuilder.get()
                .setUrl(CLICK_CHECK_URL)
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaId)
                .addQueryParam("v", encodePoints(pos))
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Code 100 is the only pass. The token and current captchaId form the
                        // result, tagged with the same type value the slider captcha uses.
                        if (result.code() == 100) {
                            JSONObject respData = result.data().getJson();
                            v.onSuccess(new RetValue()
                                    .chain("v_token", respData.optString("token"))
                                    .chain("captcha_id", captchaId)
                                    .chain("type", BlockCaptchaPresenter.TYPE_BLOCK));
                        } else {
                            v.onError(result.message());
                        }
                    }
                });
    }
}
