/*
 * Parses the comment-prompt response into the fields CommentDialog reads. Only one block is used:
 * "auto" when present, otherwise "manual". That block supplies the limits, text, close flag and up
 * to three buttons by array position. A separate "comment" block supplies the two toast texts.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements Serializable, ResponseParser {
    String content;
    ButtonEntity topButtonEntity;
    ButtonEntity negativeButtonEntity;
    ButtonEntity positiveButtonEntity;
    boolean closeVisible;
    int times;
    int totalTimes;
    int cycle;
    String unComment;
    String commentSuccess;

    private void parseButtonJson(JSONObject obj) {
        times = obj.optInt("times");
        totalTimes = obj.optInt("total_times");
        cycle = obj.optInt("cycle");
        content = obj.optString("content");
        // The close icon shows when btn_x is an object; its contents are not read.
        closeVisible = obj.optJSONObject("btn_x") != null;
        JSONArray buttons = obj.optJSONArray("buttons");

        // All three entities are created whenever a block is parsed, so the dialog can read their
        // names; a missing button keeps a null name and is hidden.
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        // Position decides the role: index 0 is top, 1 is negative and 2 is positive, and later
        // entries are ignored.
        if (buttons != null) {
            if (buttons.length() > 0) {
                topButtonEntity.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                negativeButtonEntity.parse(buttons.optJSONObject(1));
            }
            if (buttons.length() > 2) {
                positiveButtonEntity.parse(buttons.optJSONObject(2));
            }
        }
    }

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        // Accepts a response whose code equals 200 and whose result is not empty.
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // A null body leaves every field at its default, including null button entities.
        if (json == null) {
            return;
        }
        JSONObject autoJson = json.optJSONObject("auto");
        JSONObject manualJson = json.optJSONObject("manual");
        if (autoJson != null) {
            parseButtonJson(autoJson);
        } else if (manualJson != null) {
            parseButtonJson(manualJson);
        }

        JSONObject commentJSon = json.optJSONObject("comment");
        if (commentJSon != null) {
            unComment = commentJSon.optString("not_comment");
            commentSuccess = commentJSon.optString("comment_success");
        }
    }

    static class ButtonEntity implements Serializable {
        String name;
        String func;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            name = json.optString("name");
            func = json.optString("func");
        }
    }
}
