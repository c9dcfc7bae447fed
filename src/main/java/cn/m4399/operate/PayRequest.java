/*
 * Submits a payment order by POSTing the SDK's common parameters, user session fields, order
 * details and a derived signature to the pay endpoint. The parsed ApiResponse goes to the caller's
 * callback. requestPay is the entry point; buildParams collects the fields and calls buildSign.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

class PayRequest {
    private static final String PAY_URL = "https://m.openapi.example/openapiv2/pay-index.html";

    private Map<String, String> buildParams(Order order) {
        SdkFacade sdk = SdkFacade.getInstance();
        UserModel user = sdk.getUser();
        ProviderConfig config = sdk.getCachedData();

        Map<String, String> params = sdk.getCommonParams();
        params.put("state", user.state);
        params.put("mark", order.mark());
        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is sent only when the order has a commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        // supportExcess is sent as "1" or "0".
        params.put("jelock", order.supportExcess() ? "1" : "0");
        params.put("sdk_sign", buildSign(user, order,
                AppContext2.getInstance().getAccountInfo().gameUnion));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", config.payment.body);

        return params;
    }

    private String buildSign(UserModel user, Order order, String accountCode) {
        String name = user.name;
        try {
            // If UTF-8 encoding fails, the raw name is used in the signature instead.
            name = URLEncoder.encode(user.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        // The literal "77" repeats the pay_type value, so both must change together.
        sb.append(accountCode)
                .append("77")
                .append(order.money()).append(order.mark())
                .append(user.uid).append(name)
                .append(user.accessToken);

        // The concatenated string is Base64-encoded and hashed, and the signature keeps the 16
        // characters at indices 8 through 23 of the digest string.
        return Md5Util.stringMd5(EncodeUtils.base64Encode(sb)).substring(8, 24);
    }

    void requestPay(Order order, ResultCallback4<ApiResponse> callback) {
        HttpRequestBuilder.post().setUrl(PAY_URL)
                .addBodyParams(buildParams(order))
                .executeAsync(ApiResponse.class, callback);
    }
}
