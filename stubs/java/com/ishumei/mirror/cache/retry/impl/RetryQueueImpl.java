// Stand-in for the Shumei SDK's request queue (not in the tree): one worker thread posts each
// request's body to its URL and retries as its BackoffPolicy says.
package com.ishumei.mirror.cache.retry.impl;

import com.ishumei.mirror.cache.retry.BackoffPolicy;
import com.ishumei.mirror.cache.retry.NetworkResponse;
import com.ishumei.mirror.cache.retry.ResponseError;
import com.ishumei.mirror.cache.retry.RetryQueue;
import com.ishumei.mirror.cache.retry.RetryRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton queue: init starts one worker thread and release stops it; there each added request is
 * POSTed, a 2xx reply goes to its deliver, and a non-2xx status, an I/O error or a retry it asks
 * for grows the timeout by timeout × multiplier (2500 ms at 1.0 gives 5000) until maxRetries
 * retries are spent.
 */
public final class RetryQueueImpl implements RetryQueue {
    private static final RetryQueueImpl instance = new RetryQueueImpl();
    private ExecutorService worker;

    public static RetryQueue getInstance() {
        return instance;
    }

    @Override
    public synchronized void init() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public synchronized void add(final RetryRequest<?> request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    @Override
    public synchronized void release() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    private static void perform(RetryRequest<?> request) {
        BackoffPolicy policy = request.backoffPolicy;
        float timeout = policy.timeoutMs;
        for (int attempt = 0; ; attempt++) {
            boolean lastTry = attempt >= policy.maxRetries;
            ResponseError error = null;
            try {
                NetworkResponse response = post(request.url, request.getBody(), (int) timeout);
                if (response.statusCode / 100 != 2) {
                    error = new ResponseError(response.statusCode);
                } else if (request.deliver(response, lastTry)) {
                    return;
                }
            } catch (IOException e) {
                error = new ResponseError(e.toString(), -1);
            }
            if (lastTry) {
                request.errorListener.onError(error);
                return;
            }
            timeout += timeout * policy.multiplier;
        }
    }

    private static NetworkResponse post(String url, byte[] body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                if (body != null) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                return new NetworkResponse(status, new byte[0]);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    data.write(chunk, 0, n);
                }
            }
            return new NetworkResponse(status, data.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
