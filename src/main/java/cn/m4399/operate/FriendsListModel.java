package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsListModel extends FriendshipModel implements ResponseParser {
    JSONArray friends;
    int total;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Success needs code 200 and a non-null body.
        return code == 200 && data != null;
    }

    @Override
    public void parse(JSONObject data) {
        // A missing "data" leaves friends null, and a missing "count" leaves total 0.
        friends = null;
        friends = data.optJSONArray("data");
        total = 0;
        total = data.optInt("count");
    }
}
