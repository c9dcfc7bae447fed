// Part of the stand-in for the game's servers: the exclusive game's activation gate (dujia-check,
// dujia-activated, CD keys) and the stats host, which also takes the SDK's crash reports.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Rules (Config keys, defaults): conf.html turns the gate on with exclusive=1 (off by default);
 * activation=0 makes the SDK ask for a CD key instead of the check. A player is activated only
 * through the server's own calls: /standin/activate?uid= (activated=0 takes it back), Config
 * activated=UID,UID..., or a CD key from /standin/cdk?uid= that the player enters.
 * activation_need_check=1 asks for the game box installed; activation_countdown (ms) makes a
 * refusal re-check after that long. activated_fail=1 makes the report fail (HTTP 503).
 */
final class ExclusiveEndpoints {

    static void register(StandInServer s) {
        Config c = s.config;
        Map<String, JSONObject> players = s.state.table("activations");
        Map<String, JSONObject> cdks = s.state.table("cdks");
        Map<String, JSONObject> stats = s.state.table("stats");
        Map<String, JSONObject> crashes = s.state.table("crashes");

        // The server's own call: marks a player activated (or not, activated=0).
        s.route("/standin/activate", r -> {
            JSONObject player = new JSONObject().put("uid", r.param("uid"))
                    .put("activated", !"0".equals(r.param("activated")));
            players.put(r.param("uid"), player);
            return Reply.ok(player);
        });
        // The server's own call: a new CD key, good once, for the player uid.
        s.route("/standin/cdk", r -> {
            String cdk = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            cdks.put(cdk, new JSONObject().put("uid", r.param("uid")).put("cdk", cdk));
            return Reply.ok(new JSONObject().put("cdk", cdk));
        });
        // The check: the logged-in player (by state) is allowed once activated; a CD key of theirs
        // activates them.
        s.route("/dujia-check.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(606, "not logged in", null);
            }
            String uid = user.optString("uid");
            JSONObject key = r.param("cdk") == null ? null : cdks.remove(r.param("cdk"));
            if (key != null && uid.equals(key.optString("uid"))) {
                players.put(uid, new JSONObject().put("uid", uid).put("activated", true));
            }
            boolean allowed = activated(players, c, uid);
            JSONObject result = new JSONObject().put("allow", allowed)
                    .put("need_check", c.flag("activation_need_check"))
                    .put("config", new JSONObject()
                            .put("content", allowed ? "" : r.param("cdk") != null ? "This CD key is not valid."
                                    : "This game is in exclusive testing: your account is not activated yet.")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "Get activated")
                                    .put("func", "enter").put("enter", new JSONObject().put("key", "dujia_enter")
                                            .put("action_type", "outer_link")
                                            .put("action_args", new JSONObject().put("url", "https://gamebox.example/mobile"))))));
            if (c.get("activation_countdown", null) != null) {
                result.put("countdown", c.getInt("activation_countdown", 0));
            }
            return Reply.ok(result);
        });
        // The SDK's report that the player passed the gate.
        s.route("/dujia-activated.html", r -> {
            if (c.flag("activated_fail")) {
                return Reply.raw(503, Reply.JSON, Reply.of(503, "server busy", null).body);
            }
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(606, "not logged in", null);
            }
            String uid = user.optString("uid");
            if (!activated(players, c, uid)) {
                return Reply.of(403, "not activated", null);
            }
            JSONObject player = players.computeIfAbsent(uid, k -> new JSONObject());
            player.put("uid", uid).put("activated", true).put("reported", player.optInt("reported") + 1);
            return Reply.ok(player);
        });
        // The stats host: keeps and counts every report; a reported crash ("log" of action crash)
        // is kept among the crashes too.
        s.route("/openapiv2/stats.html", r -> {
            JSONObject row = new JSONObject(r.params());
            stats.put(s.state.nextId(), row);
            JSONObject log = row.has("log") ? new JSONObject(row.getString("log")) : new JSONObject();
            if ("crash".equals(log.optString("action"))) {
                crashes.put(s.state.nextId(), log);
            }
            return Reply.ok(new JSONObject().put("count", stats.size()).put("crashes", crashes.size()));
        });
    }

    /** Activated through /standin/activate, a CD key, or Config activated (uids, comma-separated). */
    private static boolean activated(Map<String, JSONObject> players, Config c, String uid) {
        JSONObject player = players.get(uid);
        return player != null ? player.optBoolean("activated") : ("," + c.get("activated", "") + ",").contains("," + uid + ",");
    }

    /** conf.html's "exclusive": the gate before paying. */
    static JSONObject exclusive(Config c) throws Exception {
        return new JSONObject().put("enabled", c.flag("exclusive")).put("check", c.flag("exclusive"));
    }

    /** conf.html's "activation": the check (on) or a CD key (activation=0). */
    static JSONObject activation(Config c) throws Exception {
        return new JSONObject().put("enabled", !"0".equals(c.get("activation", "1")))
                .put("accept_hykb", true)
                .put("title", "Install the game box to play")
                .put("button_text", "Open the game box");
    }
}
