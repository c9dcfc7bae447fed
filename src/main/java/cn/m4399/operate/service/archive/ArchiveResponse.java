package cn.m4399.operate.service.archive;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

/**
 * Parses cloud-archive API replies. A reply is successful only when its JSON "code" equals 100,
 * and parse then keeps the "data" and "sign" strings, which default to empty when absent.
 */
public class ArchiveResponse implements ResponseParser {

    String data = "";
    String sign = "";

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new JsonChecker()
                .requireEquals(100, "code")
                .check(json);
    }

    @Override
    public void parse(JSONObject dataJson) {
        data = dataJson.optString("data");
        sign = dataJson.optString("sign");
    }
}
