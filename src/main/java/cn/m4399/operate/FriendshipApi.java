/*
 * Fetches one of four friendship lists for the current user and reports it through a
 * ResultCallback5. The numeric type in params picks both the page path, by index into pagePaths,
 * and the result class that parses the reply; the game key and user state come from SdkFacade.
 * Each private result class lets FriendsListModel parse the shared part first, then turns its
 * friends array into follows, followers or black-list users. The callback gets 0 on success, 184
 * on a network error, and 3 for a bad type or any other failure.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FriendshipApi<T extends FriendshipModel> {

    /**
     * Indexed by the numeric type: 0 following, 1 followers, 2 friends, 3 black list. The order
     * must match the type checks in fetchList.
     */
    private static final String[] pagePaths = new String[]{
            "friend-following.html",
            "friend-follower.html",
            "friend-list.html",
            "friend-blackList.html"
    };

    public void fetchList(ChainedMap<String, Object> params, final ResultCallback5<FriendshipModel> callback) {
        String typeStr = (String) params.get("type");
        // Only null or a single space is caught here; other text goes on to the parse below.
        boolean isEmpty = typeStr == null || " ".equals(typeStr);
        if (isEmpty) {
            callback.onFinished(3, "Type error:for input string: \" \"", null);
            return;
        }

        // 1: followers, 3: blacklist, any other type: follows
        Class resultType;
        int type = Integer.parseInt(typeStr);
        // Rejects types outside 0..3 before indexing pagePaths, e.g. "4" yields code 3 with the
        // message "Type error:4".
        if (type < 0 || type >= pagePaths.length) {
            callback.onFinished(3, "Type error:" + typeStr, null);
            return;
        }
        if (type == 1) {
            resultType = FollowerListResult.class;
        } else if (type == 3) {
            resultType = BlackListResult.class;
        } else {
            resultType = FollowListResult.class;
        }

        Map<String, String> finalParams = new HashMap<>();
        finalParams.put("game_key", SdkFacade.getInstance().getCachedData().gameKey);
        finalParams.put("state", SdkFacade.getInstance().getUser().state);
        // Only the follower list is paged; for type "1" with page 2 the body carries page=2, while
        // other types send no page.
        if (type == 1) {
            finalParams.put("page", String.valueOf(params.get("page")));
        }

        HttpRequestBuilder.post()
                .setUrl("https://m.service.example/openapiv2/" + pagePaths[type])
                .addBodyParams(finalParams)
                .executeAsync(resultType, new ResultCallback4<FriendsListModel>() {
                    @Override
                    public void onResult(AlResult<FriendsListModel> result) {
                        if (result.success()) {
                            callback.onFinished(0, result.message(), result.data());
                        } else if (result.isNetworkError()) {
                            callback.onFinished(184, result.message(), null);
                        } else {
                            callback.onFinished(3, result.message(), null);
                        }
                    }
                });
    }

    private static class FollowListResult extends FriendsListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            // friends comes from super.parse; when it is absent, follows keeps whatever it held.
            if (friends != null) {
                // follows is cleared first, so the list holds only this reply's entries.
                follows.clear();
                for (int i = 0; i < friends.length(); ++i) {
                    JSONObject json = friends.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    follows.add(new FriendshipModel.Follow(
                            json.optString("pt_uid"),
                            json.optString("isfriend").equals("1"),
                            json.optString("dateline"),
                            json.optString("facetime"),
                            json.optString("nick"),
                            json.optString("sface")
                    ));
                }
            }
        }
    }

    private static class FollowerListResult extends FriendsListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            // The follower count is taken from total, and more is true only when the reply's more
            // field is 1, which tells callers whether another page exists.
            count = total;
            more = result.optInt("more", 0) == 1;
            if (friends != null) {
                for (int i = 0; i < friends.length(); ++i) {
                    // Entries that are not objects are skipped instead of failing the whole list.
                    JSONObject json = friends.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    followers.add(new FriendshipModel.Follower(
                            json.optString("pt_uid"),
                            json.optString("facetime"),
                            json.optString("nick"),
                            json.optString("sface"),
                            json.optString("isfriend").equals("1")
                    ));
                }
            }
        }
    }

    private static class BlackListResult extends FriendsListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            if (friends != null) {
                for (int i = 0; i < friends.length(); ++i) {
                    JSONObject json = friends.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    // Black-list entries keep only the uid, nickname and avatar field values.
                    blackLists.add(new PtUser(
                            json.optString("pt_uid"),
                            json.optString("nick"),
                            json.optString("sface")
                    ));
                }
            }
        }
    }
}
