/*
 * Posts each event through StatSender as an "id" and "extra" pair; report(id) sends an empty
 * extra.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

/**
 * Reports numbered click and behaviour events.
 */
public class StatsReporter {

    public static void report(int id) {
        reportEvent(id, "");
    }

    public static void reportEvent(int id, String extra) {
        StatSender.send(new ChainedMap<String, String>()
                .chain("id", String.valueOf(id))
                .chain("extra", extra));
    }
}
