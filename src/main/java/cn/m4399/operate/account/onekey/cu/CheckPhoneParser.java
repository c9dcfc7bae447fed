/*
 * Parses the phone-check response. A reply succeeds only with HTTP 200, a "code" of 100 and a
 * "result" field present. In parse, "newer" equal to 1 marks a new user; a missing or other value
 * means not new.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

public class CheckPhoneParser implements ResponseParser {

    boolean newerUser;

    @Override
    public void parse(JSONObject json) {
        // 1: new user.
        newerUser = json.optInt("newer", 0) == 1;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JsonChecker()
                .requireEquals(Integer.valueOf(100), "code")
                .requireExists(new String[]{"result"})
                .check(json);
    }
}
