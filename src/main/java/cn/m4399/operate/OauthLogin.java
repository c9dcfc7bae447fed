package cn.m4399.operate;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * Checks the current user's session with the oauth endpoint, for the pages that act on the
 * account (password, phone, ID card, cancellation).
 */
public class OauthLogin {
    private static final String OAUTH_URL = "https://sdk-api.example/openapiv2/oauth.html";

    public static void requestOauth(ResultCallback4<OauthModel> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, callback);
    }
}
