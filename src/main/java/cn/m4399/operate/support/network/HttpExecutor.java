package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps connection outcomes to the shared 18x error codes that the Volley path also uses, and
 * records each response status with NetworkClient.
 */
class HttpExecutor {
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int MIN_STATUS_CODE = 100;

    /**
     * Returns error code for the corresponding HTTP status code.
     *
     * @param httpResponseCode The http status code.
     * @return Returns the specific error code to tell the operation result.
     */
    private static int toErrorCode(int httpResponseCode) {
        // -1 is what HttpURLConnection returns when the reply is not valid HTTP, so it is treated
        // as a network failure (183). Any status outside 400-599 other than -1, such as 200 or
        // 304, maps to 0, meaning no error.
        switch (httpResponseCode) {
            case -1:
                return 183;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return 181;
            default:
                if (httpResponseCode >= 400 && httpResponseCode <= 499) {
                    return 182;
                } else if (httpResponseCode >= 500 && httpResponseCode <= 599) {
                    return 182;
                } else {
                    return 0;
                }
        }
    }

    /**
     * 根据 http 请求的请求方式和响应 http 状态码来判断是否存在 response body。
     * 存在 Response Body 的条件：
     * 1. 请求方式非 "HEAD" 类型。
     * 2. 响应状态码不属于[100-200），204，304。
     *
     * @param requestMethod 请求方式，GET/POST/...
     * @param httpCode      响应状态码
     * @return 存在则返回 true，否则返回 false。
     */
    private static boolean hasResponseBody(int requestMethod, int httpCode) {
        return requestMethod != (Method.HEAD.value())
                && (MIN_STATUS_CODE > httpCode || httpCode >= HttpURLConnection.HTTP_OK)
                && httpCode != HttpURLConnection.HTTP_NO_CONTENT
                && httpCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Falls back to the error stream when getInputStream throws. The result can still be null,
     * which the caller reports as 183.
     */
    private InputStream openResponseStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();

            inputStream = connection.getErrorStream();
        }

        return inputStream;
    }

    public HttpResponse execute(HttpRequestBuilder requestBuilder) {
        requestBuilder.logRequest();

        HttpURLConnection conn = null;
        try {
            conn = requestBuilder.method.openConnection(requestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (conn == null) {
            return new HttpResponse().setStatusCode(184);
        }

        // Keep for close connection
        final HttpURLConnection connection = conn;

        final HttpResponse response = new HttpResponse();

        // Prepare to read response stream.
        InputStream inputStream = null;
        ByteArrayOutputStream bytes = null;
        // Read http response stream and generate result or error result.
        try {
            // Status is recorded before error mapping, so failed responses are recorded too.
            int httpResponseCode = connection.getResponseCode();

            int errorCode = toErrorCode(httpResponseCode);
            NetworkClient.getClient().reportHighError(requestBuilder.url, httpResponseCode);

            // Error statuses return here without copying headers or calling logResponse. The
            // finally block still disconnects.
            if (errorCode != 0) {
                return response.setStatusCode(errorCode).setResultCode(httpResponseCode);
            }

            // Copy header fields to response
            Map<String, String> contentValues = new HashMap<>();
            // HttpURLConnection reports the status line under a null key, which is skipped. Only
            // the first value of a repeated header is kept.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    contentValues.put(entry.getKey(), entry.getValue().get(0));
                }
            }

            response.setHeaders(contentValues).setResultCode(httpResponseCode);

            // Checks whether there is a response entity.
            if (!hasResponseBody(requestBuilder.method.value(), httpResponseCode)) {
                // HEAD, 1xx, 204 and 304 responses succeed with headers only and no body.
                response.setStatusCode(0).setJson(true);
                response.logResponse();
                return response;
            }

            // Gets a stream from which you can read this response (as raw binary content, as returned
            // by the server).
            inputStream = openResponseStream(connection);
            if (inputStream == null) {
                return response.setStatusCode(183);
            }

            // Reads response chunk by chunk into a byte buffer.
            bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }

            // The declared Content-Length is passed alongside the bytes and may be -1 when the
            // server sends none, so it can differ from the array length.
            response.setBody(bytes.toByteArray(), connection.getContentLength()).setJson(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();

            response.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            response.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();

            response.setStatusCode(185);
        } finally {
            // Cleanup runs on every path, including the early returns. A failure while closing is
            // printed and does not change the response.
            try {
                if (inputStream != null) inputStream.close();

                connection.disconnect();

                if (bytes != null) bytes.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        response.logResponse();
        return response;
    }
}
