// Part of the stand-in for the game's servers: an answer, by default in the SDK's envelope
// {"code":..,"message":..,"result":{..}}.
package standin.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class Reply {
    static final String JSON = "application/json; charset=utf-8";

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply ok(JSONObject result) {
        return of(200, "success", result);
    }

    /** The envelope with HTTP status 200; a null result is left out. */
    public static Reply of(int code, String message, JSONObject result) {
        String s = "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message)
                + (result == null ? "" : ",\"result\":" + result) + "}";
        return raw(200, JSON, s.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply raw(int httpStatus, String contentType, byte[] body) {
        return new Reply(httpStatus, contentType, body);
    }
}
