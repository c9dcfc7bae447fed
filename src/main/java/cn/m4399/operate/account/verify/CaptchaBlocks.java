package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

/**
 * A slider puzzle: the background with its gap and the piece that fills it, both sent as Base64
 * images.
 */
public class CaptchaBlocks implements ResponseParser {
    String captchaId;
    Bitmap background;
    Bitmap piece;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return body.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        captchaId = json.optString("captchaId");
        background = decode(json.optString("img"));
        piece = decode(json.optString("piece"));
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
