/*
 * Sends each named event through StatSender as a one-entry map under the key "event".
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

/**
 * Reports named events.
 */
public class Analytics {

    public static void report(String event) {
        StatSender.send(new ChainedMap<String, String>().chain("event", event));
    }
}
