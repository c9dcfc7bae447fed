/*
 * Holds one notice read from JSON; absent text fields take optString's empty default and absent
 * numbers 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NoticeItem extends BaseJsonModel {

    public String id;
    public String content;
    public String title;
    public String funcName;
    public String tips;
    public int type;
    public int sort;
    public boolean onlyFirst;

    @Override
    void parse(JSONObject json) {
        super.parse(json);
        // Only the value 1 sets onlyFirst; 0, a missing key or any other number leaves it false.
        onlyFirst = json.optInt("only_first", 0) == 1;
        id = json.optString("id");
        content = json.optString("content");
        funcName = json.optString("funcname");
        tips = json.optString("tips");
        title = json.optString("title");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
    }
}
