package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.DomainRecovery;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkClient {

    static RequestQueue queue;

    /**
     * Each request gets a 15,000 ms timeout, 0 retries and a backoff multiplier of 1.0, so it is
     * tried once. Every request gets a policy of its own, as a policy's timeout grows with each
     * timeout it sees.
     */
    static DefaultRetryPolicy retryPolicy() {
        return new DefaultRetryPolicy(15000, 0, 1.0F);
    }

    public static void init(Context ctx) {
        // The queue is built only once. Later calls keep the queue and context from the first
        // call.
        if (null == queue) queue = Volley.newRequestQueue(ctx, new HurlStack());

        // An SSL setup failure is only printed, so init still finishes with a usable queue.
        try {
            resetSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static DomainRecovery client = new DomainRecovery();

    public static void initWithConfig(Context ctx, String[][] domains, String[] allIps,
                                      String host2Ip, DomainRecovery.DomainChangeListener listener) {
        if (null == queue) queue = Volley.newRequestQueue(ctx, new HurlStack());
        client.register(domains, allIps, host2Ip, listener);

        try {
            resetSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void addRequest(Request<?> request) {
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy());
        // Needs init or initWithConfig to have run first; before that, queue is null.
        queue.add(request);
    }

    public static DomainRecovery getClient() {
        return client;
    }

    /**
     * Installs a TLS socket factory for HttpsURLConnection that uses the platform's
     * default trust managers.
     */
    public static void resetSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }
}
