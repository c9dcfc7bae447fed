/*
 * Shows a report page in a web dialog with a navigation bar holding return, customer-service and
 * back-to-game buttons. The page reads its start-up JSON through arg() and signals a successful
 * submission through onCommitSuccess(), both exposed to JS. During setup the service button's
 * visibility is set with false. An async POST to CONF_URL asking for func=customer sets it with
 * true only when the response holds a customer object, and stores that object's entry URL and
 * config. A tap on the service button opens those in HtmlFullScreenFragment54 when service info is
 * enabled.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {

    private final String title;
    /**
     * Optional; each entry is added to the JSON from arg() after game_key and state.
     */
    private @Nullable
    final Map<String, String> extraParams;

    /**
     * Null until a customer object arrives, and passed as null if the service button is tapped
     * before that.
     */
    private String enterUrl;
    private JSONObject customerConfig;

    private static final String CONF_URL = "https://m.api.example/openapiv2/conf.html";

    public ReportViolationDialog(
            @NonNull Activity ownerActivity, Map<String, String> extraParams,
            String title, String url) {
        super(ownerActivity, false, url, 0);
        this.extraParams = extraParams;
        this.title = title;
    }

    private void requestCustomer() {
        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        // func=customer and the user's state are added to the common parameters sent as the POST
        // body.
        params.put("func", "customer");
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder
                .post()
                .setUrl(ReportViolationDialog.CONF_URL)
                .addBodyParams((ChainedMap) params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // A failed request or any code other than 200 leaves the service button's
                        // visibility and both fields unchanged.
                        if (!result.success() || result.code() != 200) {
                            return;
                        }

                        JSONObject data = result.data().getJson();
                        JSONObject customer = data.optJSONObject("customer");
                        // A response with no customer object is treated the same way.
                        if (customer == null) {
                            return;
                        }

                        setVisibleUnless(ResHelper.getViewId("m4399_ope_id_iv_service"), true);
                        // optString yields "" when enter_url is absent; optJSONObject yields null
                        // when config is missing.
                        enterUrl = customer.optString("enter_url");
                        customerConfig = customer.optJSONObject("config");
                    }
                });
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The same object is registered under two names, so the page can call arg() and
        // onCommitSuccess() through either one.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");

        // Fired before the navigation bar exists; when its callback runs, it only changes the
        // service button's visibility and the two customer fields.
        requestCustomer();

        new NavigationBar(findViewById(ResHelper.getViewId("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The return arrow acts like the back key.
                        onBackPressed();
                    }
                })
                .setTitle(title)
                .bindToolClicks(ResHelper.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Does nothing when service info is disabled, even if the button
                                // is visible.
                                if (SdkFacade.getInstance().getCachedData().serviceInfo.enabled) {
                                    new HtmlFullScreenFragment54()
                                            .open(getOwnerActivity(), enterUrl, customerConfig);
                                }
                            }
                        }),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeToGame();
                            }
                        }));

        // Set with false during setup; only a successful customer response later sets it with
        // true.
        setVisibleUnless(ResHelper.getViewId("m4399_ope_id_iv_service"), false);
    }

    /**
     * Returns e.g. {"game_key":…,"state":…,"type":"1"} for extraParams {type=1}; a null key in
     * extraParams makes JSONStringer throw, and the page then gets "".
     */
    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            JSONStringer stringer = new JSONStringer()
                    .object();
            stringer.key("game_key")
                    .value(OperateCenter.getInstance().getConfig().getGameKey());
            stringer.key("state")
                    .value(SdkFacade.getInstance().getUser().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    stringer.key(key)
                            .value(extraParams.get(key));
                }
            }
            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * js方调用提交成功后，通知关闭
     */
    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Called by the page after a successful submission, closing through the same path as the
        // back-to-game button.
        closeToGame();
    }
}
