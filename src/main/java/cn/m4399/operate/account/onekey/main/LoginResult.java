/*
 * Parses a login reply in two steps. isSuccess checks the HTTP status and the JSON code and
 * remembers that code. parse then reads the result object in the shape that code implies. Code 100
 * yields a user id, tokens and a registered flag; any other accepted code yields a masked phone
 * and a list of OneKeyAuthInfo accounts.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import cn.m4399.operate.OneKeyAuthInfo;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResult implements ResponseParser {

    protected String userId;
    protected String accessToken;
    protected String refreshToken;
    protected boolean registered;
    /**
     * Written by isSuccess and read by parse, so isSuccess must run first; if it never runs the
     * value stays 0, which sends parse down the account-list branch.
     */
    private int code;

    String maskedPhone;

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        code = json.optInt("code");
        // Accepts only HTTP 200 with code 100 or 100001 and a non-null result; for example, status
        // 200 with code 100 but a null result gives false.
        return status == 200 && (code == 100 || code == 100001) && !json.isNull("result");
    }


    @Override
    public void parse(JSONObject result) {
        if (code == 100) {
            userId = result.optString("uid");
            accessToken = result.optString("accessToken");
            refreshToken = result.optString("refreshToken");
            // Only an integer 1 marks the user as registered; a missing key defaults to 0, giving
            // false.
            registered = result.optInt("register", 0) == 1;
        } else {
            // A reply without a phone field gets the fixed mask as its value.
            maskedPhone = result.optString("phone", "1**********");
            // Missing or non-array data leaves accounts empty, and array entries that are not
            // objects are skipped.
            JSONArray accountArray = result.optJSONArray("data");
            if (null != accountArray) {
                for (int i = 0; i < accountArray.length(); i++) {
                    JSONObject account = accountArray.optJSONObject(i);
                    if (null != account) {
                        accounts.add(new OneKeyAuthInfo(
                                account.optString("uid"),
                                account.optString("username"),
                                account.optString("nick"),
                                account.optString("loginTime"),
                                account.optString("sface")
                        ));
                    }
                }
            }
        }
    }

    /**
     * Created with the object, so it is never null; only the account-list branch of parse adds to
     * it.
     */
    final List<OneKeyAuthInfo> accounts = new ArrayList<>();

    @NonNull
    @Override
    public String toString() {
        // Prints only the code-100 fields; the masked phone and accounts are left out.
        return "User{" +
                "uid='" + userId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + registered + '\'' +
                '}';
    }
}
