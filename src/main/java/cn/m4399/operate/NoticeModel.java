/*
 * Parses one notice from JSON into its text, id, link settings, an optional deadline and the
 * close-button settings. The nested link and button objects are handed to their own parsers.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeModel {

    /**
     * 具体内容，字段描述如下：
     * content：通知内容
     * id：消息唯一标识
     * link:通知的固定格式按钮
     * final:按钮到达截止日期的倒计时
     * buttons:除了第一个通知的固定按钮，如果需要其他按钮则再加在buttons下
     */
    public String content;

    public String id;

    public LinkConfig link;

    public long finalTime = -1L;

    public String finalText;

    public CloseButtonConfig buttons;

    void parse(JSONObject data) {
        //"content"
        content = data.optString("content");
        //"id"
        id = data.optString("id");

        //"link"
        JSONObject linkJson = data.optJSONObject("link");
        // A LinkConfig is always created and given the "link" object, even when that object is
        // absent and null.
        link = new LinkConfig();
        link.parse(linkJson);

        //"final"
        JSONObject finalJson = data.optJSONObject("final");
        if (finalJson != null) {
            // finalTime stays -1 when "final" or its "time" key is absent.
            finalTime = finalJson.optLong("time", -1L);
            finalText = finalJson.optString("text", "");
        }

        //"buttons"
        buttons = new CloseButtonConfig();
        // The local array shadows the field, hence this.buttons below. Only the first element
        // configures the close button, and without the array the default config stays.
        JSONArray buttons = data.optJSONArray("buttons");
        if (buttons != null) {
            JSONObject closeButton = buttons.optJSONObject(0);
            this.buttons.parse(closeButton);
        }
    }
}
