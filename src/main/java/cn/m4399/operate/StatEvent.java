/*
 * Collects string parameters for one stats report and sends the whole map through StatSender; the
 * map always starts with traceKey. Setters return this for chaining, and a later value replaces an
 * earlier one under the same key.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class StatEvent {
    public static final String PRE_LOGIN = "pre_login";
    public static final String CHECK_PHONE = "check_phone";
    public static final String LOGIN = "login";

    private final Map<String, String> params;
    private long startTime;

    public StatEvent() {
        params = new HashMap<>();
        params.put("traceKey", "onekey");
    }

    public StatEvent setAction(String action) {
        params.put("action", action);
        return this;
    }

    public StatEvent startTimer() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void reportTimed() {
        // tc is milliseconds since startTimer. For example, a start at 1000 and a report at 1450
        // gives "450"; without startTimer it counts from zero.
        params.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
        StatSender.send(params);
    }

    public StatEvent setFilter(String action, String phase, String status) {
        params.put("filter", action + ":" + phase + ":" + status);
        return this;
    }

    public void reportNow() {
        StatSender.send(params);
    }
}
