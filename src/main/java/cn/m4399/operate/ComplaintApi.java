/*
 * Sends two asynchronous requests to the game's open API, both carrying the current user's state.
 * requestComplaintInfo builds a GET URL from the configured game key and that state, and filters
 * the result. requestGameUrl posts the shared common parameters plus state and type, and hands the
 * raw result to the caller.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

/**
 * Apis about complaint.
 */
public class ComplaintApi {
    private static final String COMPLAINT_INFO_URL = "https://m.4399api.com/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";
    public static final String COMPLAINT_LIST = "complaintList";
    public static final String GAME_URL_API = "https://m.4399api.com/openapiv2/game-geturl.html";

    private SdkFacade getProvider() {
        return SdkFacade.getInstance();
    }

    /**
     * Requests the complaint information.
     *
     * @param callback The result of request.
     */
    public void requestComplaintInfo(final ResultCallback4<ApiResponse> callback) {
        // Every "|" is stripped from the whole formatted URL, including any inside the game key or
        // state.
        HttpRequestBuilder.get()
                .setUrl(String.format(COMPLAINT_INFO_URL,
                                OperateCenter.getInstance().getConfig().getGameKey(),
                                getProvider().getUser().state)
                        .replace("|", ""))
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only a successful result whose code is 200 is passed through; any other
                        // outcome reaches the caller as a new AlResult built from AlResult.BAD,
                        // without the original failure details.
                        if (result.success() && result.code() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new AlResult<>(AlResult.BAD));
                        }
                    }
                });
    }

    /**
     * @param type     The url type to request.
     * @param callback The result of request.
     */
    public void requestGameUrl(String type, ResultCallback4<ApiResponse> callback) {
        // State and type are put into the map returned by getCommonParams, and the cast below
        // needs it to be a ChainedMap at runtime or a ClassCastException is thrown.
        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", getProvider().getUser().state);
        params.put("type", type);
        HttpRequestBuilder.post().setUrl(GAME_URL_API).addBodyParams((ChainedMap<String, String>) params).executeAsync(ApiResponse.class, callback);
    }
}
