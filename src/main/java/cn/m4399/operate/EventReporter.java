package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.ChainedMap;

/**
 * Reports an event built as JSON, e.g. by {@link ErrorEventBuilder} or {@link ErrorReporter}.
 */
public class EventReporter {

    public static void report(JSONObject event) {
        StatSender.send(new ChainedMap<String, String>().chain("log", event.toString()));
    }
}
