/*
 * Holds one ranked entry of a chart, copied from a JSON object.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class ChartItem {

    public final String roleAvatar;
    public final String roleId;
    public final String roleName;
    public final String rank;
    public final float score;

    public ChartItem(@NonNull JSONObject map) {
        roleAvatar = map.optString("role_avatar");
        roleId = map.optString("role_id");
        roleName = map.optString("role_name");
        rank = map.optString("rank");
        // The score is read as text and then parsed, so a missing or non-numeric score makes this
        // constructor throw NumberFormatException.
        score = Float.parseFloat(map.optString("score"));
    }
}
