// Part of the stand-in for the game's servers: face verification (the vendor SDK's inputs for a verification
// order, the check of an order with the vendor's answer the SDK reported to the stats host, the status dialogs).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Rules (Config keys, defaults): a player passes only once marked verified through /standin/face-pass?uid=
 * (verified=0 takes it back); each fetch of an order's inputs is one attempt, face_daily_limit (3) a day;
 * face_app_id ("standin-app") and face_key_licence ("standin") are the app id and licence Tencent would have
 * issued the game, handed on as they are (the stand-in vendor SDK only checks that they are there).
 */
final class FaceEndpoints {
    private static final String FEEDBACK_URL = "https://my.sdk-vendor.example/feedback/index.html?from=fv";

    private FaceEndpoints() {
    }

    static void register(StandInServer s) {
        Config c = s.config;
        Map<String, JSONObject> orders = s.state.table("face_orders");
        // The stats host's reports (ExclusiveEndpoints), face steps among them (action, uid, orderNo, ...).
        Map<String, JSONObject> stats = s.state.table("stats");

        // The server's own call: marks a player verified (or not, verified=0).
        s.route("/standin/face-pass", r -> {
            JSONObject player = player(s, r.param("uid")).put("verified", !"0".equals(r.param("verified")));
            return Reply.ok(player);
        });
        // The vendor SDK's inputs for an order; 201 when the order needs no face (passed or out of attempts).
        s.route("/facedetector/index.html", r -> {
            String uid = r.param("uid");
            String orderNo = r.param("orderNo");
            if (uid == null || uid.isEmpty() || orderNo == null || orderNo.isEmpty()) {
                return Reply.of(400, "uid and orderNo required", null);
            }
            JSONObject order = orders.get(orderNo);
            if (order == null) {
                order = new JSONObject().put("uid", uid);
                orders.put(orderNo, order);
            }
            if (!uid.equals(order.getString("uid"))) {
                return Reply.of(403, "The order belongs to another player", null);
            }
            JSONObject player = player(s, uid);
            if (player.optBoolean("verified")) {
                return Reply.of(201, "verified", new JSONObject().put("isSuccess", 1));
            }
            if (player.optInt("attempts") >= c.getInt("face_daily_limit", 3)) {
                order.put("limited", true);
                return Reply.of(201, "limit reached", new JSONObject().put("isSuccess", 0));
            }
            player.put("attempts", player.optInt("attempts") + 1);
            String faceId = "face" + s.state.nextId();
            String nonce = Long.toHexString(System.nanoTime());
            String appId = c.get("face_app_id", "standin-app");
            order.put("faceId", faceId);
            return Reply.ok(new JSONObject().put("faceId", faceId).put("agreementNo", orderNo)
                    .put("openApiAppId", appId).put("openApiAppVersion", "1.0.0").put("openApiNonce", nonce)
                    .put("openApiUserId", uid).put("openApiSign", sha1(appId, uid, nonce, orderNo, faceId))
                    .put("verifyMode", "GRADE").put("keyLicence", c.get("face_key_licence", "standin")));
        });
        // The check of an order: 200 passed, 201 out of attempts, 400 not passed (with the vendor's answer).
        s.route("/facedetector/check.html", r -> {
            JSONObject order = r.param("orderNo") == null ? null : orders.get(r.param("orderNo"));
            if (order == null) {
                return Reply.of(404, "No such verification order", null);
            }
            String uid = order.getString("uid");
            JSONObject result = new JSONObject().put("uid", uid).put("orderNo", r.param("orderNo"));
            if (player(s, uid).optBoolean("verified")) {
                return Reply.of(200, "Face verification passed", result.put("isSuccess", 1));
            }
            if (order.optBoolean("limited")) {
                return Reply.of(201, "No attempts left today", result.put("isSuccess", 0));
            }
            String answer = vendorAnswer(stats, r.param("orderNo"));
            order.put("answer", answer);
            player(s, uid).put("lastAnswer", answer);
            return Reply.of(400, "Face verification not passed" + (answer.isEmpty() ? "" : ": " + answer),
                    result.put("isSuccess", 0));
        });
        // The status dialogs (FVDialogInfo) for the session's player: key maintain|success|fail|limit, type
        // login|play|pay|setting.
        s.route("/faceDetect-index.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            String key = String.valueOf(r.param("key"));
            boolean setting = "setting".equals(r.param("type"));
            String close = setting ? "fv_exit_popup" : "exit_popup";
            JSONObject player = player(s, user.getString("uid"));
            JSONObject info = new JSONObject()
                    .put("link", new JSONObject().put("name", "<u>Questions? Contact us</u>").put("url", FEEDBACK_URL)
                            .put("link_key", "fv_feedback"));
            switch (key) {
                case "success":
                    return Reply.ok(info.put("icon", "face_detect_success").put("title", "Face verification passed")
                            .put("content", "Thank you, " + user.optString("username") + ".")
                            .put("buttons", buttons(button("OK", "fv_exit_popup", null))));
                case "fail":
                    String orderNo = newOrder(s, user.getString("uid"));
                    String answer = player.optString("lastAnswer");
                    return Reply.ok(info.put("icon", "face_detect_fail").put("title", "Face verification not passed")
                            .put("content", answer.isEmpty() ? "Please try again." : "Reason: " + answer)
                            .put("buttons", buttons(button("Try again", "face_detect", orderNo), button("Later", close, null))));
                case "limit":
                    return Reply.ok(info.put("icon", "face_detect").put("title", "No attempts left today")
                            .put("content", "You may try again tomorrow.").put("buttons", buttons(button("OK", close, null))));
                case "maintain":
                    return Reply.ok(info.put("icon", "face_detect_maintain").put("title", "Face verification is under maintenance")
                            .put("content", "Please try again later.").put("buttons", buttons(button("OK", close, null))));
                default:
                    return Reply.of(400, "Unknown key " + key, null);
            }
        });
    }

    /** Whether the player has been marked verified (for other areas' endpoints, e.g. the pre-order). */
    static boolean verified(StandInServer s, String uid) throws Exception {
        return player(s, uid).optBoolean("verified");
    }

    /** The face-verify dialog (FVDialogInfo, heartbeat popup type 7) that starts a new verification order. */
    static JSONObject verifyPopup(StandInServer s, String uid) throws Exception {
        return new JSONObject().put("type", 7).put("icon", "face_detect").put("title", "Face verification needed")
                .put("content", "Please verify that you are the account holder.")
                .put("buttons", buttons(button("Verify now", "face_detect", newOrder(s, uid))))
                .put("btn_change_account", button("Switch account", "switch_account", null));
    }

    /** The face-verify dialog a pre-order answers with (11320): verify now, or read why and give up. */
    static JSONObject payPopup(StandInServer s, String uid) throws Exception {
        JSONObject narrative = new JSONObject().put("title", "Why verify?")
                .put("content", "Payments need a face verification of the account holder.")
                .put("buttons", buttons(button("Verify", "pop_back", null), button("Give up", "exit_popup", null)));
        return verifyPopup(s, uid).put("close_button", new JSONObject().put("func", "new_popups").put("popup_id", "fv_why"))
                .put("fv_why", narrative);
    }

    /** The popup a pre-order answers with when face verification can't be done now (11323). */
    static JSONObject limitPopup() throws Exception {
        return new JSONObject().put("title", "Payment unavailable")
                .put("content", "Face verification is not available now, please try again later.")
                .put("buttons", buttons(button("OK", "exit_popup", null)));
    }

    private static JSONObject player(StandInServer s, String uid) throws Exception {
        JSONObject player = s.state.table("face_players").computeIfAbsent(String.valueOf(uid), k -> new JSONObject());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        if (!today.equals(player.optString("day"))) {
            player.put("day", today).put("attempts", 0);
        }
        return player;
    }

    private static String newOrder(StandInServer s, String uid) throws Exception {
        String orderNo = "fv" + s.state.nextId();
        s.state.table("face_orders").put(orderNo, new JSONObject().put("uid", uid));
        return orderNo;
    }

    /** The vendor SDK's answer for the order, as the SDK reported it (its last "action_tx_fv_end" step). */
    private static String vendorAnswer(Map<String, JSONObject> stats, String orderNo) {
        String answer = "";
        long last = -1;
        for (Map.Entry<String, JSONObject> e : stats.entrySet()) {
            JSONObject step = e.getValue();
            if ("action_tx_fv_end".equals(step.optString("action")) && orderNo.equals(step.optString("orderNo"))
                    && Long.parseLong(e.getKey()) > last) {
                last = Long.parseLong(e.getKey());
                answer = "true".equals(step.optString("isSuccess")) ? "" : step.optString("errorDesc");
            }
        }
        return answer;
    }

    private static JSONObject button(String name, String func, String orderNo) throws Exception {
        // A face_detect button carries its order for both the popups (verify_url) and the user centre (value).
        return new JSONObject().put("name", name).put("func", func).putOpt("verify_url", orderNo).putOpt("value", orderNo);
    }

    private static JSONArray buttons(JSONObject... buttons) {
        return new JSONArray(Arrays.asList(buttons));
    }

    private static String sha1(String... values) throws Exception {
        String[] sorted = values.clone();
        Arrays.sort(sorted);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
