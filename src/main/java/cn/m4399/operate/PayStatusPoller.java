/*
 * Polls a payment status URL through the retry handling of Inquiry. Each attempt comes from
 * buildCall as a fresh StatusCallable, which performs a GET and turns the reply into a result via
 * PayResultChecker. When Inquiry gives up, fallbackResult asks the checker for its timeout result.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PayStatusPoller extends Inquiry {
    private final PayResultChecker parser;

    public PayStatusPoller(
            String url, PayResultChecker c,
            ResultCallback4<Void> callback
    ) {
        super(callback);
        inquiryUrl = url;
        parser = c;
        Logger2.debugFormat("======> %s", toString());
    }

    int getAttempts() {
        // Reads the retry counter kept by Inquiry, that is how many attempts it has recorded so
        // far.
        return retryCount.get();
    }

    @Override
    protected Callable<AlResult<Void>> buildCall() {
        return new StatusCallable();
    }

    @Override
    protected AlResult<Void> fallbackResult() {
        return parser.onTimeout();
    }

    private class StatusCallable implements Callable<AlResult<Void>> {
        private final HttpRequestBuilder request;

        StatusCallable() {
            request = HttpRequestBuilder.get().setUrl(inquiryUrl);
        }

        @Override
        public AlResult<Void> call() {
            final HttpResponse response = request.execute();
            // Only a status code of 0 reaches body parsing. Any other value yields failure 188,
            // while a missing JSON body yields 185, both with the same processing message.
            if (response.getStatusCode() != 0) {
                return new AlResult<>(
                        188,
                        false,
                        ResHelper.getStringId("m4399_ope_pay_status_processing_details")
                );
            } else {
                final JSONObject bodyJson = response.getBodyJson();

                return bodyJson != null ? parser.parse(bodyJson) : new AlResult<Void>(
                        185,
                        false,
                        ResHelper.getStringId("m4399_ope_pay_status_processing_details")
                );
            }
        }
    }
}
