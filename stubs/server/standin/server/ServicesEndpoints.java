// Part of the stand-in for the game's servers: the game services (achievements, charts, friends, cloud
// archive). Achievement, chart and archive requests come hybrid-encrypted as HybridCipher makes them
// (es/eiv: the AES key and IV under RSA, data: the JSON under AES-CBC) with the public key of a test key
// pair whose private key is below; archive replies go back AES-encrypted with the request's key and
// MD5withRSA-signed, as CloudArchiveClient checks them.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers the achievement, chart, friend and cloud-archive routes on a StandInServer and keeps
 * their data in the server state's tables, keyed by joined strings such as game|server|role|uid.
 * Encrypted routes go through sealed, which RSA-decrypts the AES key and IV, AES-decrypts the
 * JSON, and checks that the state names a session whose uid matches any uid sent before it calls
 * the handler. Friend routes read plain parameters and look up the session themselves. Archive
 * answers are AES-encrypted with the request's key and IV and signed over their base64 text.
 * Rarity and ranks are computed anew on each call.
 */
final class ServicesEndpoints {
    /**
     * The test key pair's private key (PKCS#8). Its public key, which the game passes to Achievement.init,
     * GameChart.init and ApiCloudArchive.init, is
     * MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNUDLjxXLBykd4g2rrZhvVSuqY4NFytGeOgsgN0zqsoopOQIwmKynYJ+QQGVaaOnplKZ60ZJhoEe7+HQI7AKsJwdWGdRUt6X5Ke9Xqp5o+PGVlBAVOp+0NLKpWfawY7fDuHUkb2Jl0+nq4lF1FfhbEgAdYNRFRBa0n3HSWE44uSwIDAQAB
     */
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgLVReFKLW5JSuXMybGTJ5oIvkmyL7QY8pgx0GB9M11VhC6YLufcon9AmDDyIwco1COFXpb9pqFkenJqmGxZ7b7mLoaIlljL4DI2SY9izar31cixvj58ZNXESH5h0N1kqcH5oSul3Z4sYYtCnJC2wgiEXDN+CkHDK8v4XZSPrIxyhZFEjn2QAxXFNOVWpUGJIQJ0NvnDKQ2dfws/jOswHU0N4+1WLW7w6vwSK53srs407iG+GRGrfg+lh4JdY1mipQIY5Vag/5muBEw9RFtzhPVvqOL6TnxGovF1cXm0ozM+mxK0RThiptXXHx4fSqKNDlmBpAZLk68G+sbkg/WZ2OUTuB/O01OEe35t1z34wONOZAA4t+BGFFl0jsOxGZy9xo3ZrRaHJrNSJBBm+ik8EhgDXlu2S91/X9i5cCRT2j1/88lpw757lGCav6BIylxnpqgYWGISxlnRCVTa/114uDtkuIOajL/nceh4S1M/iBCdh/APGA8uH/gUNCqnfc2rUrARs+JTdS81XpVRQ39ohmQbug2FBtFBgLJgtDVjCPlV5qeSaaxEIN6a7MVFt49Ba13gSHsXodcCfisCc2qKPxYx9laiI49GmyMVbR9ssCSAERv/oSAbWxBBtnD1X7Uwsf9OE+OGHgvkov5gaY9q7sfUPtYij6fvRt0GXpnTwnGs4j/POwHICMAL2ab4puha3VC/Hn+7xnPGNkWVlq7zvmhRt2HqrgCu1XC5U3v71XtRmi3SP2yL23MB7QXDaCtrb4a/d82remQa+AdVO2F23uWs2iQMVbA+5ZCSnb==";

    /** The game's achievements: id, name, hidden, target step. */
    private static final String[][] ACHIEVEMENTS = {
            {"first_win", "First win", "0", "1"}, {"collector", "Collector", "0", "10"}, {"secret_room", "Secret room", "1", "1"}};
    /** The game's charts: id, name, strategy (max keeps the best score, latest the last), order. */
    private static final String[][] CHARTS = {{"1", "High score", "max", "desc"}, {"2", "Speed run", "latest", "asc"}};
    private static final int FOLLOWERS_PAGE = 20;

    /** A decrypted request: its JSON, the game key and the AES key and IV to answer with. */
    private static final class Sealed {
        final SecretKeySpec key;
        final IvParameterSpec iv;
        final JSONObject json;
        final String game;

        Sealed(Request r) throws Exception {
            PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            key = new SecretKeySpec(rsa(pk, r.param("es")), "AES");
            iv = new IvParameterSpec(rsa(pk, r.param("eiv")));
            json = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(r.param("data"))),
                    StandardCharsets.UTF_8));
            game = r.param("gamekey");
        }

        static byte[] rsa(PrivateKey pk, String b64) throws Exception {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, pk);
            return c.doFinal(Base64.getMimeDecoder().decode(b64));
        }

        byte[] aes(int mode, byte[] in) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, key, iv);
            return c.doFinal(in);
        }

        /** An archive reply: data AES-encrypted, signed over its base64 text (wrongly if Config archive_bad_sign). */
        Reply seal(StandInServer s, JSONObject result) throws Exception {
            String data = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, result.toString().getBytes(StandardCharsets.UTF_8)));
            Signature signer = Signature.getInstance("MD5withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            signer.update((s.config.flag("archive_bad_sign") ? data + "-" : data).getBytes(StandardCharsets.UTF_8));
            return Reply.of(100, "success", new JSONObject().put("data", data)
                    .put("sign", Base64.getEncoder().encodeToString(signer.sign())));
        }
    }

    interface SealedHandler {
        Reply handle(Sealed q, JSONObject user) throws Exception;
    }

    /** Decrypts, then needs the state's session to be the uid's (when one is sent); refusals answer refusedCode. */
    private static StandInServer.Handler sealed(StandInServer s, int refusedCode, SealedHandler h) {
        return r -> {
            Sealed q;
            try {
                q = new Sealed(r);
            } catch (Exception e) {
                return Reply.of(refusedCode, "cannot decrypt the request: " + e, null);
            }
            JSONObject user = StartEndpoints.user(s, q.json.optString("state"));
            if (user == null || !user.optString("uid").equals(q.json.optString("uid", user.optString("uid")))) {
                return Reply.of(refusedCode, "not logged in", null);
            }
            return h.handle(q, user);
        };
    }

    static void register(StandInServer s) {
        Map<String, JSONObject> roles = s.state.table("achievement_roles");
        Map<String, JSONObject> progress = s.state.table("achievement_progress");
        Map<String, JSONObject> scores = s.state.table("chart_scores");
        Map<String, JSONObject> follows = s.state.table("follows");

        // Achievements, per role (game, server, role, uid). A repeat init answers 126.
        s.route("/achievement/init", sealed(s, 401, (q, user) -> {
            if (roles.putIfAbsent(role(q), new JSONObject().put("game", q.game).put("role_name", q.json.optString("role_name"))) != null) {
                return Reply.of(126, "role already initialized", null);
            }
            return Reply.ok(new JSONObject());
        }));
        s.route("/achievement/list", sealed(s, 401, (q, user) -> {
            if (!roles.containsKey(role(q))) {
                return Reply.of(403, "role not initialized", null);
            }
            JSONArray list = new JSONArray();
            for (String[] a : ACHIEVEMENTS) {
                list.put(achievement(roles, progress, q.game, a, progress.getOrDefault(role(q) + "|" + a[0], mine(0, 0))));
            }
            return Reply.ok(new JSONObject().put("list", list));
        }));
        s.route("/achievement/list-game", sealed(s, 401, (q, user) -> {
            JSONArray list = new JSONArray();
            for (String[] a : ACHIEVEMENTS) {
                list.put(achievement(roles, progress, q.game, a, null));
            }
            return Reply.ok(new JSONObject().put("list", list));
        }));
        for (String mode : new String[]{"add", "set", "max"}) {
            s.route("/achievement/" + mode, sealed(s, 401, (q, user) -> {
                if (!roles.containsKey(role(q))) {
                    return Reply.of(403, "role not initialized", null);
                }
                String id = q.json.optString("achievement_id");
                for (String[] a : ACHIEVEMENTS) {
                    if (a[0].equals(id)) {
                        JSONObject mine = progress.getOrDefault(role(q) + "|" + id, mine(0, 0));
                        int old = mine.optInt("step"), step = q.json.optInt("step"), target = Integer.parseInt(a[3]);
                        int now = Math.min(target, "add".equals(mode) ? old + step : "set".equals(mode) ? step : Math.max(old, step));
                        long done = mine.optLong("complete_time");
                        progress.put(role(q) + "|" + id, mine(now, done == 0 && now >= target ? System.currentTimeMillis() / 1000 : done));
                        JSONObject row = achievement(roles, progress, q.game, a, progress.get(role(q) + "|" + id));
                        return Reply.ok(new JSONObject().put("list", new JSONArray().put(row)));
                    }
                }
                return Reply.of(404, "no achievement " + id, null);
            }));
        }

        // Charts: scores per chart, game server and role.
        s.route("/ranking/list", sealed(s, 401, (q, user) -> {
            JSONArray list = new JSONArray();
            for (String[] c : CHARTS) {
                list.put(new JSONObject().put("ranking_id", c[0]).put("ranking_name", c[1]).put("game_key", q.game)
                        .put("interval", "all").put("strategy", c[2]).put("order", c[3]).put("version", "1")
                        .put("maintain", "0").put("expired_at", "").put("activated_at", ""));
            }
            return Reply.ok(new JSONObject().put("list", list));
        }));
        s.route("/ranking/update", sealed(s, 401, (q, user) -> {
            String[] c = chart(q);
            if (c == null) {
                return Reply.of(404, "no chart " + q.json.optString("ranking_id"), null);
            }
            String key = q.game + "|" + c[0] + "|" + q.json.optInt("server_id") + "|" + q.json.optString("role_id");
            double score = q.json.optDouble("score");
            JSONObject old = scores.get(key);
            if (old != null && "max".equals(c[2]) && better(c, old.optDouble("score"), score)) {
                score = old.optDouble("score");
            }
            scores.put(key, new JSONObject().put("key", q.game + "|" + c[0] + "|" + q.json.optInt("server_id"))
                    .put("server_id", q.json.optInt("server_id")).put("uid", user.optString("uid"))
                    .put("role_id", q.json.optString("role_id")).put("role_name", q.json.optString("role_name"))
                    .put("role_avatar", q.json.optString("role_avatar")).put("score", score));
            return Reply.ok(new JSONObject());
        }));
        // range: ranks start .. stop (1-based, both in); around: ahead and aback items about the role.
        s.route("/ranking/range", sealed(s, 401, (q, user) -> {
            List<JSONObject> ranked = ranked(scores, q);
            JSONArray list = new JSONArray();
            for (int i = Math.max(1, q.json.optInt("start")); i <= Math.min(ranked.size(), q.json.optInt("stop")); i++) {
                list.put(ranked.get(i - 1));
            }
            return Reply.ok(new JSONObject().put("list", list));
        }));
        s.route("/ranking/around", sealed(s, 401, (q, user) -> {
            List<JSONObject> ranked = ranked(scores, q);
            for (int i = 0; i < ranked.size(); i++) {
                if (ranked.get(i).optString("role_id").equals(q.json.optString("role_id"))) {
                    JSONArray list = new JSONArray();
                    for (int j = Math.max(0, i - q.json.optInt("ahead")); j <= Math.min(ranked.size() - 1, i + q.json.optInt("aback")); j++) {
                        list.put(ranked.get(j));
                    }
                    return Reply.ok(new JSONObject().put("list", list));
                }
            }
            return Reply.of(404, "role not on the chart", null);
        }));
        s.route("/ranking/list-role", sealed(s, 401, (q, user) -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : scores.values()) {
                if (row.optString("key").startsWith(q.game + "|" + q.json.optString("ranking_id") + "|")
                        && row.optString("uid").equals(user.optString("uid"))) {
                    list.put(row);
                }
            }
            return Reply.ok(new JSONObject().put("list", list));
        }));

        // Friends: follows as "uid>to_uid"; plain forms with the session's state.
        s.route("/friend-following.html", r -> friends(s, r, follows, false, false));
        s.route("/friend-list.html", r -> friends(s, r, follows, false, true));
        s.route("/friend-follower.html", r -> friends(s, r, follows, true, false));
        s.route("/friend-blackList.html", r -> {
            JSONObject me = StartEndpoints.user(s, r.param("state"));
            if (me == null) {
                return Reply.of(401, "not logged in", null);
            }
            JSONArray data = new JSONArray();
            for (String key : s.state.table("friend_blacklist").keySet()) {
                if (key.startsWith(me.optString("uid") + ">")) {
                    data.put(person(s, key.substring(key.indexOf('>') + 1)));
                }
            }
            return Reply.ok(new JSONObject().put("data", data).put("count", data.length()));
        });
        s.route("/friend-search.html", r -> {
            JSONObject me = StartEndpoints.user(s, r.param("state"));
            String other = r.param("uid") == null ? "" : r.param("uid");
            if (me == null) {
                return Reply.of(401, "not logged in", null);
            }
            if (!s.state.accounts.containsKey(other)) {
                return Reply.of(404, "no user " + other, null);
            }
            int rela = (follows.containsKey(me.optString("uid") + ">" + other) ? 1 : 0)
                    + (follows.containsKey(other + ">" + me.optString("uid")) ? 2 : 0);
            return Reply.ok(new JSONObject().put("data", new JSONArray().put(person(s, other).put("rela", rela))).put("count", 1));
        });
        s.route("/friend-follow.html", r -> follow(s, r, follows, true));
        s.route("/friend-unfollow.html", r -> follow(s, r, follows, false));
        s.route("/friend-invite.html", r -> {
            JSONObject me = StartEndpoints.user(s, r.param("state"));
            if (me == null) {
                return Reply.of(401, "not logged in", null);
            }
            if (!s.state.accounts.containsKey(r.param("to_uid"))) {
                return Reply.of(404, "no user " + r.param("to_uid"), null);
            }
            s.state.table("friend_invites").put(s.state.nextId(), new JSONObject().put("uid", me.optString("uid"))
                    .put("to_uid", r.param("to_uid")).put("game_key", r.param("game_key")));
            return Reply.ok(new JSONObject());
        });

        // Cloud archive: saves per game, uid and slot index; code 100 is success.
        s.route("/archive/api/save", sealed(s, 101, (q, user) -> {
            if (q.json.optString("title").isEmpty() || q.json.optString("data").isEmpty()) {
                return Reply.of(102, "title and data are needed", null);
            }
            JSONObject save = new JSONObject().put("index", q.json.optInt("index")).put("title", q.json.optString("title"))
                    .put("updateTime", System.currentTimeMillis() / 1000).put("data", q.json.optString("data"));
            s.state.archives.put(q.game + "|" + user.optString("uid") + "|" + q.json.optInt("index"), save);
            return q.seal(s, new JSONObject(save.toString()).put("data", ""));
        }));
        s.route("/archive/api/list", sealed(s, 101, (q, user) -> {
            Map<Integer, JSONObject> mine = new TreeMap<>();
            for (Map.Entry<String, JSONObject> e : s.state.archives.entrySet()) {
                if (e.getKey().startsWith(q.game + "|" + user.optString("uid") + "|")) {
                    JSONObject save = new JSONObject(e.getValue().toString());
                    save.remove("data");
                    mine.put(save.optInt("index"), save);
                }
            }
            return q.seal(s, new JSONObject().put("list", new JSONArray(mine.values())));
        }));
        s.route("/archive/api/get", sealed(s, 101, (q, user) -> {
            JSONObject save = s.state.archives.get(q.game + "|" + user.optString("uid") + "|" + q.json.optInt("index"));
            return save == null ? Reply.of(104, "no archive at index " + q.json.optInt("index"), null) : q.seal(s, save);
        }));
    }

    private static String role(Sealed q) {
        return q.game + "|" + q.json.optString("server_id") + "|" + q.json.optString("role_id") + "|" + q.json.optString("uid");
    }

    private static JSONObject mine(int step, long completeTime) throws Exception {
        return new JSONObject().put("step", step).put("complete_time", completeTime);
    }

    /** An achievement row; rarity counts the game's roles and those that completed it. */
    private static JSONObject achievement(Map<String, JSONObject> roles, Map<String, JSONObject> progress, String game,
                                          String[] a, JSONObject mine) throws Exception {
        int all = 0, completed = 0;
        for (Map.Entry<String, JSONObject> e : roles.entrySet()) {
            if (e.getKey().startsWith(game + "|")) {
                all++;
                JSONObject p = progress.get(e.getKey() + "|" + a[0]);
                completed += p != null && p.optLong("complete_time") > 0 ? 1 : 0;
            }
        }
        JSONObject row = new JSONObject().put("achievement_id", a[0]).put("achievement_name", a[1])
                .put("is_hide", Integer.parseInt(a[2])).put("target_step", Integer.parseInt(a[3]))
                .put("achievement_rarity", new JSONObject().put("count_completed", completed).put("count_all", all));
        return mine == null ? row : row.put("user_achievement", mine);
    }

    private static String[] chart(Sealed q) {
        for (String[] c : CHARTS) {
            if (c[0].equals(q.json.optString("ranking_id"))) {
                return c;
            }
        }
        return null;
    }

    /** Whether score a ranks before score b on the chart. */
    private static boolean better(String[] c, double a, double b) {
        return "asc".equals(c[3]) ? a < b : a > b;
    }

    /** The chart's rows on the request's game server, in rank order, each with its rank. */
    private static List<JSONObject> ranked(Map<String, JSONObject> scores, Sealed q) throws Exception {
        String[] c = chart(q);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : scores.values()) {
            if (c != null && row.optString("key").equals(q.game + "|" + c[0] + "|" + q.json.optInt("server_id"))) {
                rows.add(new JSONObject(row.toString()));
            }
        }
        rows.sort((x, y) -> better(c, x.optDouble("score"), y.optDouble("score")) ? -1
                : better(c, y.optDouble("score"), x.optDouble("score")) ? 1 : 0);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
        }
        return rows;
    }

    private static JSONObject person(StandInServer s, String uid) throws Exception {
        JSONObject account = s.state.accounts.getOrDefault(uid, new JSONObject());
        return new JSONObject().put("pt_uid", uid).put("nick", account.optString("nick", account.optString("username")))
                .put("sface", account.optString("avatar_middle"));
    }

    /** Those I follow (mutual only: who follow me back), or my followers, a page of FOLLOWERS_PAGE at a time. */
    private static Reply friends(StandInServer s, Request r, Map<String, JSONObject> follows, boolean followers, boolean mutual)
            throws Exception {
        JSONObject me = StartEndpoints.user(s, r.param("state"));
        if (me == null) {
            return Reply.of(401, "not logged in", null);
        }
        String uid = me.optString("uid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject f : follows.values()) {
            String other = followers ? f.optString("uid") : f.optString("to_uid");
            boolean friend = follows.containsKey(followers ? uid + ">" + other : other + ">" + uid);
            if ((followers ? f.optString("to_uid") : f.optString("uid")).equals(uid) && (friend || !mutual)) {
                rows.add(person(s, other).put("isfriend", friend ? "1" : "0")
                        .put("dateline", f.optString("dateline")).put("facetime", f.optString("dateline")));
            }
        }
        int page = followers && r.param("page") != null && r.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.param("page"))) : 1;
        int from = followers ? (page - 1) * FOLLOWERS_PAGE : 0, to = followers ? Math.min(rows.size(), page * FOLLOWERS_PAGE) : rows.size();
        return Reply.ok(new JSONObject().put("data", new JSONArray(rows.subList(Math.min(from, to), to)))
                .put("count", rows.size()).put("more", to < rows.size() ? 1 : 0));
    }

    private static Reply follow(StandInServer s, Request r, Map<String, JSONObject> follows, boolean on) throws Exception {
        JSONObject me = StartEndpoints.user(s, r.param("state"));
        String other = r.param("to_uid") == null ? "" : r.param("to_uid");
        if (me == null) {
            return Reply.of(401, "not logged in", null);
        }
        if (!s.state.accounts.containsKey(other) || other.equals(me.optString("uid"))) {
            return Reply.of(404, "cannot follow " + other, null);
        }
        String key = me.optString("uid") + ">" + other;
        if (!on) {
            return follows.remove(key) == null ? Reply.of(404, "not following " + other, null) : Reply.ok(new JSONObject());
        }
        follows.putIfAbsent(key, new JSONObject().put("uid", me.optString("uid")).put("to_uid", other)
                .put("dateline", String.valueOf(System.currentTimeMillis() / 1000)));
        return Reply.ok(new JSONObject());
    }
}
