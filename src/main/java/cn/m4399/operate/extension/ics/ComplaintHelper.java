/*
 * Fetches the title and URL of a complaint web page from the game-URL endpoint and opens it in the
 * SDK's own UI. fetchComplaintPage shows a loading dialog and posts the SDK's common parameters
 * plus the page type, the user's state and top_bar to the endpoint. It then parses the reply into
 * ComplaintInfo. The dialog is dismissed when the asynchronous reply arrives: successful results
 * go on to the caller's callback, and failures only show a toast. showReportDialog asks for the
 * "complaint" type and opens a ReportViolationDialog on the returned URL with the SDK version
 * appended.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONObject;

public class ComplaintHelper {
    private static final String GAME_URL_API = "https://api.vendor.example/openapiv2/game-geturl.html";
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";

    public static void showReportDialog(final Activity activity, final Map<String, String> params) {
        // This callback is reached only when the request succeeded, so result.data() holds the
        // parsed ComplaintInfo.
        fetchComplaintPage(activity, TYPE_COMPLAINT, new ResultCallback4<ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintInfo> result) {
                ComplaintInfo complaint = result.data();
                new ReportViolationDialog(activity,
                        params,
                        complaint.title,
                        UrlBuilder.appendParams(complaint.url,
                                "sdk_version=" + SdkFacade.getSdkVersion())).show();
            }
        });
    }

    public static void fetchComplaintPage(final Activity activity,
                                          final String type,
                                          final ResultCallback4<ComplaintInfo> callback) {
        // The dialog is shown before the request starts and is dismissed only inside the response
        // callback below, so it covers the whole network round trip.
        final ProgressDialog dialog = new ProgressDialog(activity,
                ResHelper.getStringId("m4399_ope_loading"));
        dialog.show();

        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        // The type chooses which page the server returns: TYPE_COMPLAINT for reporting and
        // TYPE_COMPLAINT_ADD for adding a complaint.
        params.put("type", type);
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("top_bar", "1");

        HttpRequestBuilder.post().setUrl(GAME_URL_API).addBodyParams(params)
                .executeAsync(ComplaintInfo.class,
                        new ResultCallback4<ComplaintInfo>() {
                            @Override
                            public void onResult(AlResult<ComplaintInfo> result) {
                                // The dialog is dismissed before branching, so it closes on both
                                // success and failure.
                                dialog.dismiss();
                                if (result.success()) {
                                    callback.onResult(result);
                                } else {
                                    // On failure the caller's callback is never invoked; the user
                                    // only sees the server or network message.
                                    ToastUtils.show(result.message());
                                }
                            }
                        });
    }

    /**
     * This is the response model for the endpoint. The request builder asks it whether a reply
     * succeeded and then lets it fill its fields from the data object.
     */
    public static class ComplaintInfo implements ResponseParser {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            // Success is decided by the "code" field in the body, not by the HTTP status. A
            // missing code reads as 0 and so counts as a failure.
            return response.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data) {
            // Absent fields become empty strings rather than null.
            title = data.optString("title", "");
            url = data.optString("url", "");
        }
    }
}
