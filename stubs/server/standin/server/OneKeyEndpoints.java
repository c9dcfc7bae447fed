// Part of the stand-in for the game's servers: the one-key (carrier) login. The third-login switch
// (label sdk_third_login_swith, Config quick_login), the auth page's labels (oauth-oneKeyEnter), the
// one-key client config (oauth-oneKeyConfig: carrier keys, token-exchange api, services per carrier),
// the token exchange (an access code from the carrier stand-ins, "ac-"/"cm-" + the SIM's number, turned
// into the account bound to that number, a new one, or the list when several share it), and the login
// by refresh token (oauth-getinfobyrefresh), also used by the game box. Seeds two accounts on one number.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class OneKeyEndpoints {
    static final String EXCHANGE_URL = "https://api.sdk.example/openapiv2/oauth-oneKeyLogin.html";

    static void register(StandInServer s) {
        Config c = s.config;
        State st = s.state;
        Map<String, JSONObject> refreshTokens = st.table("refresh_tokens");
        for (String uid : new String[]{"10004", "10005"}) {
            seed(st, uid);
        }
        // The game box hands back "rt" + uid for the accounts it knows.
        for (String uid : st.accounts.keySet()) {
            refreshTokens.put("rt" + uid, json("uid", uid));
        }
        s.label("sdk_third_login_swith", r -> Reply.ok(new JSONObject()
                .put("func_switch", "0".equals(c.get("quick_login", "1")) ? 0 : 1)));
        s.route("/oauth-oneKeyEnter.html", r -> Reply.ok(new JSONObject()
                .put("buttons", new JSONArray()
                        .put(new JSONObject().put("name", "Account login").put("url", "https://m.api.example/oauth-login.html"))
                        .put(new JSONObject().put("name", "SMS login").put("url", "https://m.api.example/oauth-login.html")))
                .put("agreement_checked", c.flag("quick_login_checked") ? 1 : 0)
                .put("privacies", new JSONArray()
                        .put(new JSONObject().put("name", "User agreement").put("url", "https://m.api.example/agreement.html"))
                        .put(new JSONObject().put("name", "Privacy policy").put("url", "https://m.api.example/privacy.html")))));
        s.route("/oauth-oneKeyConfig.html", r -> {
            String appId = r.param("clientId");
            if (!appId.equals(c.get("quick_login_app_id", "300011"))
                    || !md5(appId, r.param("channel"), r.param("sessionId")).equals(r.param("sign"))) {
                return Reply.of(10001, "Unknown app or bad sign", null);
            }
            return Reply.of(100, "success", new JSONObject()
                    .put("cu_key", "cu-" + appId).put("cu_public_key", "cu-pub-" + appId).put("cu_api", EXCHANGE_URL)
                    .put("cm_id", "cm-" + appId).put("cm_key", "cm-key-" + appId).put("cm_api", EXCHANGE_URL)
                    .put("ct_key", "ct-" + appId).put("ct_secret", "ct-secret-" + appId).put("ct_api", EXCHANGE_URL)
                    .put("services", new JSONObject()
                            .put("mobile", new JSONArray(c.get("quick_login_mobile", "[\"cm\",\"cu\"]")))
                            .put("unicom", new JSONArray(c.get("quick_login_unicom", "[\"cu\"]")))
                            .put("telecom", new JSONArray(c.get("quick_login_telecom", "[\"ct\",\"cu\"]"))))
                    .put("newer_check", new JSONArray(c.get("quick_login_newer_check", "[]"))));
        });
        // The exchange: CT signs accessCode + authCode, CM and CU their accessToken; then client id,
        // device, service and the chosen username.
        s.route("/oauth-oneKeyLogin.html", r -> {
            boolean ct = r.param("accessCode") != null;
            String code = ct ? r.param("accessCode") : r.param("accessToken");
            String sign = ct ? md5(code, r.param("authCode"), r.param("clientId"), r.param("packageName"),
                    r.param("service"), r.param("username"))
                    : md5(code, r.param("clientId"), r.param("packageName"), r.param("service"), r.param("username"));
            if (code == null || !sign.equals(r.param("sign")) || code.indexOf('-') < 0) {
                return Reply.of(10001, "Bad access code or sign", null);
            }
            String phone = code.substring(code.indexOf('-') + 1);
            List<JSONObject> owned = new ArrayList<>();
            for (JSONObject a : st.accounts.values()) {
                if (phone.equals(a.optString("bindedphone")) && (r.param("username").isEmpty()
                        || r.param("username").equals(a.optString("username")))) {
                    owned.add(a);
                }
            }
            if ("check".equals(r.param("action"))) {
                return Reply.of(100, "success", new JSONObject().put("newer", owned.isEmpty() ? 1 : 0));
            }
            if (owned.size() > 1) {
                JSONArray list = new JSONArray();
                for (JSONObject a : owned) {
                    list.put(new JSONObject().put("uid", a.getString("uid")).put("username", a.getString("username"))
                            .put("nick", a.optString("nick")).put("loginTime", "").put("sface", a.optString("avatar_middle")));
                }
                return Reply.of(100001, "Several accounts", new JSONObject()
                        .put("phone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4)).put("data", list));
            }
            boolean register = owned.isEmpty();
            if (register) {
                String uid = st.nextId();
                while (st.accounts.containsKey(uid)) {
                    uid = st.nextId();
                }
                owned.add(new JSONObject().put("uid", uid).put("username", "m" + phone).put("nick", "m" + phone)
                        .put("bindedphone", phone).put("avatar_middle", "").put("hello", "Welcome!")
                        .put("access_token", "at" + uid).put("account_type", "4399").put("idcard_state", 1));
                st.accounts.put(uid, owned.get(0));
            }
            String uid = owned.get(0).getString("uid");
            String refresh = UUID.randomUUID().toString().replace("-", "");
            refreshTokens.put(refresh, new JSONObject().put("uid", uid));
            return Reply.of(100, "success", new JSONObject().put("uid", uid)
                    .put("accessToken", owned.get(0).getString("access_token")).put("refreshToken", refresh)
                    .put("register", register ? 1 : 0));
        });
        // Login by refresh token: a session for the token's account, the uid in the device params.
        s.route("/oauth-getinfobyrefresh.html", r -> {
            JSONObject token = refreshTokens.get(String.valueOf(r.param("refresh_token")));
            if (token == null || !token.getString("uid").equals(StartEndpoints.device(r).optString("UID"))) {
                return Reply.of(10103, "Login expired, please log in again", null);
            }
            String state = UUID.randomUUID().toString().replace("-", "");
            st.sessions.put(state, new JSONObject().put("uid", token.getString("uid")));
            return Reply.ok(StartEndpoints.user(s, state));
        });
    }

    private static void seed(State st, String uid) {
        try {
            st.accounts.put(uid, new JSONObject().put("uid", uid).put("username", "player" + uid.substring(4))
                    .put("nick", "Twin " + uid.substring(4)).put("bindedphone", "13900000002").put("avatar_middle", "")
                    .put("hello", "Welcome back!").put("access_token", "at" + uid).put("account_type", "4399")
                    .put("idcard_state", 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** conf.html's "quick_login": the game's one-key login app. */
    static JSONObject conf(Config c, JSONObject conf) throws Exception {
        return conf.put("quick_login", new JSONObject().put("app_id", c.get("quick_login_app_id", "300011"))
                .put("channel", c.get("quick_login_channel", "m4399")));
    }

    private static String md5(String... values) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (String v : values) {
            joined.append(v == null ? "" : v);
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
