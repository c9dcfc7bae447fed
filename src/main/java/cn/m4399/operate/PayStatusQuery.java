/*
 * Queries the pay API for one order id. Each callable from buildCall runs a blocking GET and lets
 * the status checker turn the JSON body into a result. fallbackResult supplies the checker's
 * timeout result for the Inquiry base to use as its fallback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Asks the pay API for an order's status by its order id (the mini-program channel has no status
 * page to record).
 */
public class PayStatusQuery extends Inquiry {
    private final PayResultChecker checker = PayStatusParser.parseStatus("55");

    public PayStatusQuery(String orderId, ResultCallback4<Void> callback) {
        super(callback);
        // The order id goes into the query string as given, with no encoding.
        inquiryUrl = ApiHost.payNotifyUrl + "?ac=query&order=" + orderId;
    }

    @Override
    protected Callable<AlResult<Void>> buildCall() {
        return new Callable<AlResult<Void>>() {
            @Override
            public AlResult<Void> call() {
                JSONObject body = HttpRequestBuilder.get().setUrl(inquiryUrl).execute().getBodyJson();
                // A reply with no JSON body is reported as code 185 with the processing message,
                // rather than going through the checker.
                return body != null ? checker.parse(body) : new AlResult<Void>(185, false,
                        ResHelper.getStringId("m4399_ope_pay_status_processing_details"));
            }
        };
    }

    @Override
    protected AlResult<Void> fallbackResult() {
        return checker.onTimeout();
    }
}
