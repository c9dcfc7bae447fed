/*
 * Fetches the screen-capture tip texts once and caches them in a static field. The first
 * successful response is passed to the caller and stored. Later calls are answered at once from
 * the cache with an OK result and send no request. A failure passes a BAD result and leaves the
 * cache empty, so the next call requests again.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

public class VideoTips {
    private static VideoTipsData cache;

    public static void fetchVideoTips(final ResultCallback4<VideoTipsData> callback) {
        if (cache == null) {
            HttpRequestBuilder.post()
                    .setUrl("https://m.api.example/openapiv2/label-index.html")
                    .addBodyParams(SdkFacade.getInstance().getCommonParams()
                            .chain("key", "sdk_msg_screencap"))
                    .executeAsync(VideoTipsData.class, new ResultCallback4<VideoTipsData>() {
                        @Override
                        public void onResult(AlResult<VideoTipsData> response) {
                            if (response.success()) {
                                // The caller is told before the cache is filled, so a fetch
                                // started from inside this callback still sees no cache and sends
                                // its own request.
                                callback.onResult(response);
                                cache = response.data();
                            } else {
                                callback.onResult(new AlResult<VideoTipsData>(AlResult.BAD));
                            }
                        }
                    });
        } else {
            callback.onResult(new AlResult<>(AlResult.OK, cache));
        }
    }

    public static class VideoTipsData implements ResponseParser {
        public String editTips;
        public String shareTips;
        public int shareTime;

        @Override
        public boolean isSuccess(int errCode, JSONObject jsonResponse) {
            // The response counts as successful only if both checks pass on the raw JSON: code
            // equal to 200 and a non-empty result field.
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(jsonResponse);
        }

        @Override
        public void parse(JSONObject json) {
            // The opt accessors give org.json defaults for missing keys instead of throwing.
            editTips = json.optString("video_edit_tips");
            shareTips = json.optString("video_share_tips");
            shareTime = json.optInt("video_share_time");
        }
    }
}
