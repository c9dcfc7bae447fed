package com.ishumei.mirror.request;

import org.json.JSONObject;

/**
 * Holds the code, requestId and detail that server replies share. The fields are protected so
 * subclasses can fill them, and only detail can be read from outside because the other two getters
 * are private.
 */
public class ResponseBase {
    private static int unknownCode = -1;
    private static int normalCode = 1100;
    private static int retryCode = 1902;
    private static int expiredCode = 1903;

    private static String keyCode = "code";
    private static String keyRequestId = "requestId";
    private static String keyDetail = "detail";

    protected int code;
    protected String requestId;
    protected JSONObject detail;

    private int getCode() {
        return code;
    }

    private String getRequestId() {
        return requestId;
    }

    public JSONObject getDetail() {
        return detail;
    }
}
