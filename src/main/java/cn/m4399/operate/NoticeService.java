/*
 * Fetches the login notice for the current user and decides whether it may be shown. fetch posts
 * the common parameters with the user's uid and state, builds a Notice from the reply, and
 * compares its id with the one markNotShown last saved in Prefs under the same key. A match
 * reaches the callback as a failure with code 10605 instead of the notice. Only one id is kept, so
 * marking a newer notice lets an older one show again.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

/**
 * The notice shown after login. A notice the player asked not to see again is kept out by id.
 */
class NoticeService {
    private static final String NOTICE_URL = "https://m.sdk.example/openapiv2/notice-index.html";
    private static final String KEY_NOT_SHOWN = "key_notice_not_shown";

    /**
     * The reply's code comes back on failure; 10605 means there is no notice.
     */
    static void fetch(final ResultCallback4<Notice> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("uid", SdkFacade.getInstance().getUser().uid);
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post().setUrl(NOTICE_URL).addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // A failed request and a reply whose code is not 200 both end here, and
                        // the caller gets the same code and message with no notice.
                        if (!result.success() || result.code() != 200) {
                            callback.onResult(new AlResult<Notice>(result.code(), false, result.message(), null));
                            return;
                        }
                        JSONObject json = result.data().getJson();
                        // optString gives "" for a missing field, so a Notice never holds a null
                        // id, title or content.
                        Notice notice = new Notice(json.optString("id"), json.optString("title"),
                                json.optString("content"));
                        // With nothing stored, Prefs gives null and equals is false, so the notice
                        // is shown.
                        if (notice.id.equals(Prefs.getString(KEY_NOT_SHOWN, null))) {
                            callback.onResult(new AlResult<Notice>(10605, false, "", null));
                        } else {
                            callback.onResult(new AlResult<>(result, notice));
                        }
                    }
                });
    }

    static void markNotShown(String id) {
        Prefs.putString(KEY_NOT_SHOWN, id);
    }

    static class Notice {
        final String id;
        final String title;
        final String content;

        Notice(String id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
        }
    }
}
