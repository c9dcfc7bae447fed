/*
 * Holds one chart's settings read from a JSON object into immutable string fields, each copied
 * from one snake_case key. A missing key gives an empty string rather than null, because optString
 * is used.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class ChartDescriptor {

    public final String rankId;
    public final String rankName;
    public final String gameKey;
    public final String interval;
    public final String strategy;
    public final String order;
    public final String version;
    public final String maintain;
    public final String expiredAt;
    public final String activatedAt;

    /**
     * optString also turns number or boolean values into their text form, so every field is a
     * string whatever JSON type the server sends.
     */
    public ChartDescriptor(@NonNull JSONObject map) {
        rankId = map.optString("ranking_id");
        rankName = map.optString("ranking_name");
        gameKey = map.optString("game_key");
        interval = map.optString("interval");
        strategy = map.optString("strategy");
        order = map.optString("order");
        version = map.optString("version");
        maintain = map.optString("maintain");
        expiredAt = map.optString("expired_at");
        activatedAt = map.optString("activated_at");
    }
}
