/*
 * Client calls for the ranking chart service: listing charts, listing roles in a chart, submitting
 * a role's score, and reading ranking entries around a role or in a range. Each call builds a JSON
 * filter with the app signature hash, version name and the signed-in user's state. Every call
 * except the chart list also adds the uid and its own fields. The filter goes through
 * EncryptedRequestBuilder into the body of an async POST, and the typed response is mapped to the
 * caller's listener. JSON and security errors while building the request report code 5, and a
 * failed response reports code 3, each with an empty list or false.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.service.chart.RoleListModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingApi {
    /**
     * One endpoint per public method, in the order the methods appear.
     */
    private static final String URL_LIST = "https://archive.example/ranking/list";
    private static final String URL_LIST_ROLE = "https://archive.example/ranking/list-role";
    private static final String URL_UPDATE = "https://archive.example/ranking/update";
    private static final String URL_AROUND = "https://archive.example/ranking/around";
    private static final String URL_RANGE = "https://archive.example/ranking/range";

    /**
     * Get current list of chart board.
     */
    public void getChartList(final OpeDataListener<List<ChartDescriptor>> listener) {
        // Only the synchronous building of the request is covered here; the outcome of the request
        // itself comes back through the callback.
        try {
            // No uid here: the chart list is filtered by signature hash, version and user state
            // only.
            final String filters =
                    new JSONObject()
                            .put("cert_hash", AppUtils.getSignatureHash())
                            .put("version", AppUtils.getVersionName())
                            .put("state", SdkFacade.getInstance().getUser().state)
                            .toString();
            // The encrypted filter becomes the body parameters, and RankingResult is the type the
            // response is parsed into.
            HttpRequestBuilder.post()
                    .setUrl(URL_LIST)
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(filters))
                    .executeAsync(RankingResult.class, new ResultCallback4<RankingResult>() {
                        @Override
                        public void onResult(AlResult<RankingResult> result) {
                            // Success passes the parsed charts with code 0 and the server message.
                            if (result.success()) {
                                listener.onFinished(0, result.message(), result.data().charts);
                            } else {
                                // A new empty list rather than null, so callers can iterate
                                // without a check.
                                listener.onFinished(3, result.message(), new ArrayList<ChartDescriptor>());
                            }
                        }
                    });
        } catch (JSONException e) {
            // Both catch branches give the same code 5 and the localized decode-error text.
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartDescriptor>());
        } catch (GeneralSecurityException e) {
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartDescriptor>());
        }
    }

    public void getRoleList(final String rankingId, final ResultCallback4<List<RoleInfo>> callback) {
        try {
            // Unlike the chart list, the filter adds the signed-in uid and the chart id.
            final String filters =
                    new JSONObject()
                            .put("cert_hash", AppUtils.getSignatureHash())
                            .put("version", AppUtils.getVersionName())
                            .put("uid", SdkFacade.getInstance().getUser().uid)
                            .put("state", SdkFacade.getInstance().getUser().state)
                            .put("ranking_id", rankingId)
                            .toString();
            HttpRequestBuilder.post()
                    .setUrl(URL_LIST_ROLE)
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(filters))
                    .executeAsync(RoleListModel.class, new ResultCallback4<RoleListModel>() {
                        @Override
                        public void onResult(AlResult<RoleListModel> result) {
                            if (result.success()) {
                                // Success is rewrapped with AlResult.OK around the parsed role
                                // list model.
                                callback.onResult(new AlResult<>(AlResult.OK, result.data()));
                            } else {
                                // Failure keeps the server message but uses code 3, false and an
                                // empty list.
                                callback.onResult(new AlResult<List<RoleInfo>>(
                                        3,
                                        false,
                                        result.message(),
                                        new ArrayList<RoleInfo>()));
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Code 5 with the decode-error string id and an empty list.
            callback.onResult(
                    new AlResult<List<RoleInfo>>(
                            5,
                            false,
                            ResHelper.getStringId("m4399_ope_game_service_error_decode"),
                            new ArrayList<RoleInfo>()));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // A security error instead carries the exception's text as the message.
            callback.onResult(
                    new AlResult<List<RoleInfo>>(
                            5,
                            false,
                            e.toString(),
                            new ArrayList<RoleInfo>()));
        }
    }

    /**
     * Ranking chart: Update scores for characters in a ranked list.
     */
    public void updateScore(final String rankingId, final int serverId, final String roleId,
                            String roleName, String roleAvatar, float score,
                            final OpeDataListener<Boolean> listener) {
        try {
            // Reports stats event 145 with the ranking id before the filter is built, so the event
            // is sent even when a later step fails.
            StatsReporter.reportEvent(
                    145,
                    new JSONObject().put("ranking_id", rankingId).toString());

            // The float score is widened to double by put. A NaN or infinite score makes put throw
            // JSONException, which ends in code 5.
            final String filters =
                    new JSONObject()
                            .put("cert_hash", AppUtils.getSignatureHash())
                            .put("version", AppUtils.getVersionName())
                            .put("uid", SdkFacade.getInstance().getUser().uid)
                            .put("state", SdkFacade.getInstance().getUser().state)
                            .put("ranking_id", rankingId)
                            .put("server_id", serverId)
                            .put("role_id", roleId)
                            .put("role_name", roleName)
                            .put("role_avatar", roleAvatar)
                            .put("score", score)
                            .toString();

            // Parsed into ApiResponse, whose data is not read; only the result's success and code
            // matter.
            HttpRequestBuilder.post()
                    .setUrl(URL_UPDATE)
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(filters))
                    .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                        @Override
                        public void onResult(AlResult<ApiResponse> result) {
                            // Success here needs both a successful result and response code 200. A
                            // successful result with any other code still reports 3 and false.
                            if (result.success() && result.code() == 200) {
                                // result.success() is always true on this branch, so the listener
                                // gets true.
                                listener.onFinished(0, result.message(), result.success());
                            } else {
                                listener.onFinished(3, result.message(), false);
                            }
                        }
                    });
        } catch (JSONException e) {
            // Both catch branches give code 5, the decode-error text and false.
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    false);
        } catch (GeneralSecurityException e) {
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    false);
        }
    }

    /**
     * Ranking chart: Query the ranking of each role's score, and the scores of the characters.
     */
    public void getAroundRanking(final String rankingId, final int serverId, final String roleId,
                                 int ahead, int aback,
                                 final OpeDataListener<List<ChartItem>> listener) {
        try {
            // Same reporting as updateScore, with event 147.
            StatsReporter.reportEvent(
                    147,
                    new JSONObject().put("ranking_id", rankingId).toString());

            // The counts ahead and aback are sent as given, with no range check here.
            final String filters =
                    new JSONObject()
                            .put("cert_hash", AppUtils.getSignatureHash())
                            .put("version", AppUtils.getVersionName())
                            .put("uid", SdkFacade.getInstance().getUser().uid)
                            .put("state", SdkFacade.getInstance().getUser().state)
                            .put("ranking_id", rankingId)
                            .put("server_id", serverId)
                            .put("role_id", roleId)
                            .put("ahead", ahead)
                            .put("aback", aback)
                            .toString();

            // The response is parsed into ChartResult, the same type getRangeRanking reads.
            HttpRequestBuilder.post()
                    .setUrl(URL_AROUND)
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(filters))
                    .executeAsync(ChartResult.class, new ResultCallback4<ChartResult>() {
                        @Override
                        public void onResult(AlResult<ChartResult> result) {
                            if (result.success()) {
                                // The items of the parsed ChartResult are passed on as received.
                                listener.onFinished(0, result.message(), result.data().items);
                            } else {
                                // A failed response keeps the server message, with code 3 and an
                                // empty item list.
                                listener.onFinished(3, result.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException e) {
            // Both catch branches give code 5, the decode-error text and an empty item list.
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartItem>());
        } catch (GeneralSecurityException e) {
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartItem>());
        }
    }

    public void getRangeRanking(final String rankingId, final int serverId, int start, int stop,
                                final OpeDataListener<List<ChartItem>> listener) {
        try {
            // Same reporting as the other score calls, with event 146.
            StatsReporter.reportEvent(
                    146,
                    new JSONObject().put("ranking_id", rankingId).toString());

            // start and stop go into the filter as given; their order and bounds are not checked
            // here.
            final String filters =
                    new JSONObject()
                            .put("cert_hash", AppUtils.getSignatureHash())
                            .put("version", AppUtils.getVersionName())
                            .put("uid", SdkFacade.getInstance().getUser().uid)
                            .put("state", SdkFacade.getInstance().getUser().state)
                            .put("ranking_id", rankingId)
                            .put("server_id", serverId)
                            .put("start", start)
                            .put("stop", stop)
                            .toString();

            HttpRequestBuilder.post()
                    .setUrl(URL_RANGE)
                    .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(filters))
                    .executeAsync(ChartResult.class, new ResultCallback4<ChartResult>() {
                        @Override
                        public void onResult(AlResult<ChartResult> result) {
                            if (result.success()) {
                                // Uses the same ChartResult mapping as getAroundRanking.
                                listener.onFinished(0, result.message(), result.data().items);
                            } else {
                                listener.onFinished(3, result.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException e) {
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartItem>());
        } catch (GeneralSecurityException e) {
            listener.onFinished(
                    5,
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_service_error_decode")),
                    new ArrayList<ChartItem>());
        }
    }
}
