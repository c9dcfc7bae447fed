// Part of the stand-in for the game's servers: the float ball and user center endpoints (the user
// center's entry page, red dot, recommendation, complaints and their replies, customer service, the
// login notice, delayed coupons). Complaints live in the "complaints" table, the player's read marks
// (the newest reply seen) in "complaint_reads".
package standin.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class FabEndpoints {
    static final String ENTRY_URL = "https://m.sdk.example/openapiv2/uc-index.html";
    static final String SERVICE_URL = "https://m.service-api.example/openapiv2/service-index.html";
    static final String COUPON_URL = "https://m.sdk.example/openapiv2/uc-index.html#/coupon";
    static final String COMPLAINT_URL = "https://m.4399api.com/openapiv2/complaint-page.html";

    /** The float ball's part of conf.html's result: Config assist=0 turns the ball off. */
    static JSONObject conf(Config c, JSONObject result) throws Exception {
        JSONObject service = new JSONObject().put("enabled", !"0".equals(c.get("customer_service", "1")))
                .put("url", SERVICE_URL);
        return result.put("assist", new JSONObject().put("enabled", !"0".equals(c.get("assist", "1")))
                        .put("entry_url", ENTRY_URL))
                .put("customer_service", service)
                .put("customer", new JSONObject().put("enter_url", SERVICE_URL).put("config", new JSONObject()))
                .put("coupon", new JSONObject().put("url", COUPON_URL))
                .put("switch_guide", new JSONObject().put("enabled", c.flag("switch_guide")))
                .put("app_key", c.get("app_key", ""))
                .put("game", new JSONObject().put("name", c.get("game_name", "Example game"))
                        .put("client_id", c.get("client_id", "")));
    }

    static void register(StandInServer s) {
        State st = s.state;
        Config c = s.config;
        Map<String, JSONObject> complaints = st.table("complaints");
        Map<String, JSONObject> reads = st.table("complaint_reads");

        // The user center's entry page: the player it was opened for, through the page's bridge.
        s.route("/uc-index.html", r -> html("<h3>User center</h3><p id='user'></p><script>"
                + "var u = JSON.parse(opeNativeApi.user()); document.getElementById('user').innerText = u.nick || u.uid;"
                + "</script>"));
        // Red dot: on while the player has a complaint reply they have not read.
        s.route("/game-reddot.html", r -> {
            String uid = r.param("uid") == null ? "" : r.param("uid");
            JSONObject newest = newestReply(complaints, uid);
            return Reply.ok(new JSONObject().put("result", newest != null
                    && !newest.getString("reply_id").equals(readMark(reads, uid))));
        });
        // Recommendation: Config recommend_title/recommend_content/recommend_url (recommend_uc=1 opens it
        // in the user center); its time changes with each new title, so the ball shows each one once.
        s.route("/recommend-cunstomrecommend.html", r -> {
            String title = c.get("recommend_title", "");
            if (title.isEmpty() || uid(st, r) == null) {
                return Reply.of(404, "no recommendation", null);
            }
            return Reply.ok(new JSONObject().put("title", title)
                    .put("content", c.get("recommend_content", ""))
                    .put("url", c.get("recommend_url", ENTRY_URL + "#/gift"))
                    .put("enterUc", c.flag("recommend_uc"))
                    .put("time", String.valueOf(title.hashCode())));
        });
        // The newest complaint reply of the player behind state.
        s.route("/complaint-newinformation.html", r -> {
            JSONObject reply = newestReply(complaints, uid(st, r));
            return reply == null ? Reply.of(404, "no reply", null)
                    : Reply.ok(new JSONObject().put("id", reply.getString("reply_id")));
        });
        // The complaint pages by type (complaintAdd, complaintList); opening the list reads the replies.
        s.route("/game-geturl.html", r -> {
            String uid = uid(st, r);
            if (uid == null) {
                return Reply.of(401, "not logged in", null);
            }
            String type = r.param("type") == null ? "" : r.param("type");
            if ("complaintList".equals(type) && newestReply(complaints, uid) != null) {
                reads.put(uid, new JSONObject().put("id", newestReply(complaints, uid).getString("reply_id")));
            }
            return Reply.ok(new JSONObject().put("url", COMPLAINT_URL + "?type=" + type)
                    .put("title", "complaintList".equals(type) ? "My feedback" : "Feedback"));
        });
        s.route("/complaint-page.html", r -> html("<h3>Feedback</h3><textarea name='content'></textarea>"
                + "<button onclick='CommitComplaintsSuccess.onCommitSuccess()'>Commit</button>"));
        // A complaint from the feedback page: state, content; the server's own call /standin/complaint
        // takes what that page's form posts for a player (uid, content), as no page here runs the form.
        StandInServer.Handler add = r -> {
            String uid = r.path.startsWith("/standin/") && st.accounts.containsKey(String.valueOf(r.param("uid")))
                    ? r.param("uid") : uid(st, r);
            String content = r.param("content") == null ? "" : r.param("content").trim();
            if (uid == null || content.isEmpty()) {
                return Reply.of(400, uid == null ? "not logged in" : "content is empty", null);
            }
            String id = st.nextId();
            complaints.put(id, new JSONObject().put("id", id).put("uid", uid).put("content", content));
            return Reply.ok(new JSONObject().put("id", id));
        };
        s.route("/complaint-add.html", add);
        s.route("/standin/complaint", add);
        // The server's own call: customer service answers complaint id (reply=text).
        s.route("/standin/complaint-reply", r -> {
            JSONObject complaint = complaints.get(r.param("id") == null ? "" : r.param("id"));
            if (complaint == null) {
                return Reply.of(404, "no complaint", null);
            }
            complaint.put("reply", r.param("reply")).put("reply_id", st.nextId());
            return Reply.ok(complaint);
        });
        s.route("/service-index.html", r -> html("<h3>Customer service</h3><p>How can we help?</p>"));
        // The login notice: Config login_notice_title/login_notice_content; 10605 when there is none.
        s.route("/notice-index.html", r -> {
            String uid = uid(st, r);
            String title = c.get("login_notice_title", "");
            String id = String.valueOf(title.hashCode());
            if (uid == null || title.isEmpty()) {
                return Reply.of(10605, "no notice", null);
            }
            return Reply.ok(new JSONObject().put("id", id).put("title", title)
                    .put("content", c.get("login_notice_content", "")));
        });
        // Delayed coupons: Config coupon_delay=ID:MINUTES,... are the player's coupons waiting to be
        // received; result maps each to 1 while it waits, 2 once it can be received, and "remains"
        // beside it gives the seconds each one has left.
        s.route("/coupon-delayStatus.html", r -> {
            String uid = uid(st, r);
            String delays = c.get("coupon_delay", "");
            if (uid == null || delays.isEmpty()) {
                return Reply.of(404, "no delayed coupon", null);
            }
            JSONObject states = new JSONObject();
            JSONObject remains = new JSONObject();
            for (String d : delays.split(",")) {
                String[] p = d.split(":");
                int minutes = p.length > 1 ? Math.max(0, Integer.parseInt(p[1].trim())) : 0;
                states.put(p[0], minutes > 0 ? 1 : 2);
                remains.put(p[0], minutes * 60);
            }
            return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 200).put("message", "success")
                    .put("result", states).put("remains", remains).toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The uid of the session behind the request's state, or null. */
    private static String uid(State st, Request r) {
        JSONObject session = st.sessions.get(r.param("state") == null ? "" : r.param("state"));
        return session == null ? null : session.optString("uid");
    }

    /** The player's complaint with the newest reply (its reply_id), or null. */
    private static JSONObject newestReply(Map<String, JSONObject> complaints, String uid) {
        JSONObject newest = null;
        for (JSONObject complaint : complaints.values()) {
            if (complaint.optString("uid").equals(uid) && complaint.has("reply_id") && (newest == null
                    || Long.parseLong(complaint.optString("reply_id")) > Long.parseLong(newest.optString("reply_id")))) {
                newest = complaint;
            }
        }
        return newest;
    }

    private static String readMark(Map<String, JSONObject> reads, String uid) {
        return reads.getOrDefault(uid, new JSONObject()).optString("id");
    }

    private static Reply html(String body) {
        return Reply.raw(200, "text/html; charset=utf-8",
                ("<html><head><meta charset='utf-8'></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
