/*
 * Drives the slider captcha over the network. loadCaptcha fetches a CaptchaBlocks puzzle and
 * stores it. verifySlide then sends the encrypted slide offset, with that puzzle's captchaId, to
 * the jigsaw check endpoint. Load outcomes reach BlockPresenterView through
 * onCaptchaLoaded/onLoadError, and check outcomes through onSuccess/onError. The stored
 * captchaInfo is the only state the two calls share, so a successful load must come before any
 * verifySlide.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockCaptchaPresenter {
    /**
     * Value placed under "type" in the success RetValue; ClickCaptchaPresenter uses the same
     * value.
     */
    public static final String TYPE_BLOCK = "0";
    static final String JIGSAW_CHECK_URL = "https://m.4399api.com/captcha/jigsaw-check.html";
    static final String VALIDATE_URL = "https://m.4399api.com/openapiv2/oauth-validateCaptchaToken.html";

    /**
     * Set only by a successful loadCaptcha and read by verifySlide for its captchaId, so it stays
     * null until the first load succeeds.
     */
    private CaptchaBlocks captchaInfo;
    private final BlockPresenterView v;

    BlockCaptchaPresenter(BlockPresenterView liveData) {
        v = liveData;
    }

    /**
     * Callback surface for the hosting dialog, with one result/error pair for loading and one for
     * checking.
     */
    public interface BlockPresenterView {
        void onSuccess(RetValue value);

        void onError(String message);

        void onCaptchaLoaded(CaptchaBlocks captcha);

        void onLoadError(String message);
    }

    // AES/CBC with an MD5-derived key; falls back to the plain bytes on failure
    private String encrypt(String data) {
        byte[] content = data.getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update("YOUR_AES_KEY_SEED".getBytes("utf-8"));
            // An MD5 digest is 16 bytes, so the key is AES-128.
            SecretKeySpec skc = new SecretKeySpec(md5.digest(), "AES");
            // AES/CBC needs a 16-byte IV; any other length makes init throw, and the method then
            // returns the plain bytes Base64-encoded.
            IvParameterSpec iv = new IvParameterSpec("YOUR_16_BYTE_IV_".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skc, iv);
            content = cipher.doFinal(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT wraps lines and ends with a newline, which is why verifySlide strips "\n"
        // before putting the result into a query parameter.
        return Base64.encodeToString(content, Base64.DEFAULT);
    }

    void loadCaptcha(String sessionId) {
        // The argument is set as the whole request URL; nothing else is added here.
        HttpRequestBuilder.get()
                .setUrl(sessionId)
                .executeAsync(CaptchaBlocks.class, new ResultCallback4<CaptchaBlocks>() {
                    @Override
                    public void onResult(AlResult<CaptchaBlocks> result) {
                        if (result.success()) {
                            captchaInfo = result.data();
                            v.onCaptchaLoaded(captchaInfo);
                        } else {
                            v.onLoadError(result.message());
                        }
                    }
                });
    }

    void verifySlide(int offsetX) {
        // For offsetX 120 the plaintext is {"x":120}, and its encrypted Base64 form becomes the v
        // parameter.
        String data = encrypt(String.format(Locale.getDefault(),
                "{\"x\":%d}", offsetX)).replace("\n", "");

        HttpRequestBuilder.get()
                .setUrl(JIGSAW_CHECK_URL)
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaInfo.captchaId)
                .addQueryParam("v", data)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only response code 100 counts as a pass; every other code goes to
                        // onError with the result's message.
                        if (result.code() == 100) {
                            JSONObject respData = result.data().getJson();
                            // The server token and the current puzzle's captchaId are handed to
                            // the view as the verification result.
                            v.onSuccess(new RetValue()
                                    .chain("v_token", respData.optString("token"))
                                    .chain("captcha_id", captchaInfo.captchaId)
                                    .chain("type", TYPE_BLOCK));
                        } else {
                            v.onError(result.message());
                        }
                    }
                });
    }
}
