package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

import org.json.JSONObject;

/**
 * What a passed verification hands back. jsonfy gives the text sent as the "captcha" param when
 * the login is retried.
 */
public class RetValue extends ChainedMap<String, String> {
    @Override
    public RetValue chain(String key, String value) {
        put(key, value);
        return this;
    }

    public String jsonfy() {
        return new JSONObject(this).toString();
    }
}
