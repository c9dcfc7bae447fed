package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A reply taken as it is, whatever its code: callers read code() and the JSON themselves. The JSON
 * is the envelope's "result" object, or the whole reply if it has none.
 */
public class ApiResponse implements ResponseParser {
    private JSONObject json;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return httpStatus == 200;
    }

    @Override
    public void parse(JSONObject result) {
        json = result;
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONObject toJson() {
        return json;
    }
}
