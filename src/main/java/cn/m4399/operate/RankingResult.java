/*
 * Reads a ranking reply. A success needs code 200 and a non-empty result; each entry of "list"
 * then becomes a ChartDescriptor added to charts.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingResult implements ResponseParser {
    public List<ChartDescriptor> charts = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject result) {
        // With no list, charts stays as it is. parse appends, so a second call adds to the earlier
        // entries.
        JSONArray jsonCharts = result.optJSONArray("list");
        if (jsonCharts != null) {
            for (int i = 0; i < jsonCharts.length(); i++) {
                charts.add(new ChartDescriptor(jsonCharts.optJSONObject(i)));
            }
        }
    }
}
