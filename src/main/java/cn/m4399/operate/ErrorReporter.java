/*
 * Accumulates error details in a map through chained methods that all go through param, then sends
 * them as one JSONObject to EventReporter on report. Values are stored as strings or numbers,
 * except params, which is nested as a JSONObject. A later call with the same key replaces the
 * earlier value.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds an error event and reports it with {@link EventReporter}.
 */
public class ErrorReporter {
    private final Map<String, Object> fields = new HashMap<>();

    public ErrorReporter event(String event) {
        return param("event", event);
    }

    public ErrorReporter code(int code) {
        return param("code", code);
    }

    public ErrorReporter message(String message) {
        return param("message", message);
    }

    public ErrorReporter params(Map<String, ?> params) {
        return param("params", new JSONObject(params));
    }

    public ErrorReporter url(String url) {
        return param("url", url);
    }

    public ErrorReporter userAgent(String userAgent) {
        return param("userAgent", userAgent);
    }

    public ErrorReporter content(String content) {
        return param("content", content);
    }

    public ErrorReporter intent(Intent intent) {
        return param("intent", String.valueOf(intent));
    }

    public ErrorReporter error(Throwable e) {
        // The whole stack trace is kept as text, so the report carries it without the Throwable
        // itself.
        return param("error", Log.getStackTraceString(e));
    }

    public ErrorReporter source(String source) {
        return param("source", source);
    }

    public ErrorReporter activity(Activity activity) {
        // Only the activity's class name is kept; a null activity throws NullPointerException
        // here.
        return param("activity", activity.getClass().getName());
    }

    public ErrorReporter param(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public void report() {
        EventReporter.report(new JSONObject(fields));
    }
}
