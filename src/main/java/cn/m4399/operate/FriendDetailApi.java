/*
 * Posts the game key, the signed-in user's state and a target uid to the friend search endpoint,
 * and maps the async result to a listener code. The response is parsed by SearchResult, which
 * first runs FriendsListModel's own parsing and then turns each entry of the friends array into a
 * FriendshipModel.Search.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Looks a user up by uid; the result is FriendshipModel.searchList. Codes as FriendshipApi: 0, 184
 * on network error, 3 otherwise.
 */
public class FriendDetailApi {
    private static final String SEARCH_URL = "https://m.service.example/openapiv2/friend-search.html";

    public void fetch(String uid, final OpeDataListener<FriendshipModel> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", SdkFacade.getInstance().getCachedData().gameKey);
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("uid", uid);

        HttpRequestBuilder.post()
                .setUrl(SEARCH_URL)
                .addBodyParams(params)
                .executeAsync(SearchResult.class, new ResultCallback4<SearchResult>() {
                    @Override
                    public void onResult(AlResult<SearchResult> result) {
                        if (result.success()) {
                            // On success the parsed model itself is passed on. Both failure
                            // branches pass null data, but keep the result's message.
                            listener.onFinished(0, result.message(), result.data());
                        } else if (result.isNetworkError()) {
                            listener.onFinished(184, result.message(), null);
                        } else {
                            listener.onFinished(3, result.message(), null);
                        }
                    }
                });
    }

    /**
     * rela: 0 none, 1 followed by me, 2 following me, 3 both.
     */
    private static class SearchResult extends FriendsListModel {
        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // The parent's check and a body code of 200 must both hold. optInt gives 0 for an
            // absent code, so a body without one fails.
            return super.isSuccess(code, data) && data.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            // friends is whatever super.parse left. When it is null, nothing is added and
            // searchList stays as the parent built it.
            if (friends != null) {
                for (int i = 0; i < friends.length(); ++i) {
                    JSONObject json = friends.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so one bad entry does not
                    // fail the whole list.
                    if (json == null) {
                        continue;
                    }
                    // For missing keys optString gives an empty string and optInt gives 0. A bare
                    // entry therefore becomes a Search with empty texts and rela 0, which means no
                    // relation.
                    searchList.add(new FriendshipModel.Search(
                            json.optString("pt_uid"),
                            json.optString("nick"),
                            json.optString("sface"),
                            json.optInt("rela")
                    ));
                }
            }
        }
    }
}
