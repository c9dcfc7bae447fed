package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Reads a server reply: whether it is a success, and the object to take from it.
 */
public interface ResponseParser {
    boolean isSuccess(int httpStatus, JSONObject body);

    void parse(JSONObject result);
}
