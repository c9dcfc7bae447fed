/*
 * Follow and unfollow share one request. Both post the game key, the signed-in user's state and
 * the target uid as to_uid, and differ only in the endpoint. ResponseAdapter.adapt turns the
 * ApiResponse result into the listener call, which carries no data.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows or unfollows a user by uid.
 */
public class FriendService {
    private static final String FOLLOW_URL = "https://m.service.example/openapiv2/friend-follow.html";
    private static final String UNFOLLOW_URL = "https://m.service.example/openapiv2/friend-unfollow.html";

    public void follow(String uid, OpeDataListener<Void> listener) {
        post(FOLLOW_URL, uid, listener);
    }

    public void unfollow(String uid, OpeDataListener<Void> listener) {
        post(UNFOLLOW_URL, uid, listener);
    }

    private void post(String url, String uid, OpeDataListener<Void> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("game_key", SdkFacade.getInstance().getCachedData().gameKey);
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("to_uid", uid);

        HttpRequestBuilder.post().setUrl(url).addBodyParams(params)
                .executeAsync(ApiResponse.class, ResponseAdapter.adapt(listener));
    }
}
