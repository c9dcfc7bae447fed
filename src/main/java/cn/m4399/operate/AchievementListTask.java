/*
 * Fetches the achievement list for CachedTask over HTTP. fetchList builds a JSON body from the
 * caller's "rawData" object plus the game key, signature hash, app version and current account's
 * uid and state, encrypts it through EncryptedRequestBuilder and posts it asynchronously to
 * "post_url". The parsed AchievementParser is kept in data, and its achievements go to the
 * ResultCallback5. A failed request, an encryption error or a JSON error is reported as code 3
 * with a null list.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;

public class AchievementListTask extends CachedTask<List<AchievementDetail>> {
    AchievementParser data;

    public AchievementListTask() {
        // Hands 30000 to the CachedTask constructor; the L suffix makes the multiplication long
        // arithmetic.
        super(30 * 1000L);
    }

    /**
     * put on org.json's JSONObject returns the same object, so the five keys are added to the
     * JSONObject stored under "rawData" in values itself, and its string form becomes the request
     * body.
     */
    private String buildRequestBody(ChainedMap<String, Object> values) throws JSONException {
        return values.optJSONObject("rawData")
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState())
                .toString();
    }

    @Override
    protected void fetchList(
            ChainedMap<String, Object> values, final ResultCallback5<List<AchievementDetail>> callback) {
        try {
            // A missing "post_url" gives an empty URL. The body is built before the request, so a
            // JSONException or GeneralSecurityException thrown while building it skips the request
            // entirely.
            HttpRequestBuilder.post()
                    .setUrl(values.optString("post_url", ""))
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(buildRequestBody(values)))
                    .executeAsync(
                            AchievementParser.class,
                            new ResultCallback4<AchievementParser>() {
                                @Override
                                public void onResult(AlResult<AchievementParser> result) {
                                    // data is overwritten on every response, success or failure,
                                    // before the callback runs.
                                    data = result.data();
                                    // Any other success code is passed through unchanged, so 201
                                    // stays 201.
                                    if (result.success()) {
                                        // the server's 200 is reported as 0
                                        callback.onFinished(
                                                result.code() == 200 ? 0 : result.code(),
                                                result.message(),
                                                data.achievements);
                                    } else {
                                        // Failures keep the server's message but always use code 3
                                        // and no list.
                                        callback.onFinished(3, result.message(), null);
                                    }
                                }
                            });
        } catch (GeneralSecurityException e) {
            // Both catch blocks report the same decode-error text with code 3. They call back from
            // inside fetchList itself, not from the asynchronous response callback.
            callback.onFinished(
                    3,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    null);
        } catch (JSONException e) {
            callback.onFinished(
                    3,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    null);
        }
    }
}
