/*
 * Parses a chart response into a list of ChartItem objects, one for each element of the result's
 * list array.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartResult implements ResponseParser {
    public ArrayList<ChartItem> items = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Accepted only when code equals 200 and result is not empty, per the checker calls.
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject result) {
        // A missing or empty list leaves items as it was; parse appends and does not clear.
        JSONArray jsonItems = result.optJSONArray("list");
        if (jsonItems != null && jsonItems.length() > 0) {
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(new ChartItem(jsonItems.optJSONObject(i)));
            }
        }
    }
}
