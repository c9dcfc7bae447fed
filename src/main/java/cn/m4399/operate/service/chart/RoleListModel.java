/*
 * Parses a chart's role reply into this list, one RoleInfo for each entry of "list".
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.RoleInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's roles on a chart.
 */
public class RoleListModel extends ArrayList<RoleInfo> implements ResponseParser {

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Success is decided by the JSON data: its "code" must equal 200.
        return new JsonChecker()
                .requireEquals(200, "code")
                .check(data);
    }

    @Override
    public void parse(JSONObject result) {
        // A reply without a "list" array leaves the list empty rather than failing.
        JSONArray jsonRoles = result.optJSONArray("list");
        if (jsonRoles != null) {
            for (int i = 0; i < jsonRoles.length(); i++) {
                add(new RoleInfo(jsonRoles.optJSONObject(i)));
            }
        }
    }
}
