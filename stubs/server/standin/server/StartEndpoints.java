// Part of the stand-in for the game's servers: the endpoints of the SDK's start (config, upgrade check,
// login popup, auto-login check, network check, heartbeat, abnormal-login check) and the device-fingerprint
// server's device id.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StartEndpoints {
    /** Where conf.html sends the SDK's heartbeat; any host reaches this server. */
    static final String HEARTBEAT_URL = "https://m.gameapi.example/openapiv2/heartbeat.html";
    static final String NOTICE_URL = "https://m.gameapi.example/openapiv2/maintain.html";

    static void register(StandInServer s) {
        Config c = s.config;
        // conf-init: body "data" is the game-info JSON. Config env_encrypt=1 asks for the encrypted
        // device param; lint_show_issues=1 makes the SDK show the integration issues it finds.
        s.route("/conf-init.html", r -> {
            JSONObject game = new JSONObject(r.param("data") == null ? "{}" : r.param("data"));
            // The games this server knows: Config game_keys, comma-separated.
            if (!("," + c.get("game_keys", "example-game") + ",").contains("," + game.optString("GAME_KEY") + ",")) {
                return Reply.of(401, "unknown game key", null);
            }
            return Reply.ok(new JSONObject()
                    .put("env_encrypt", c.flag("env_encrypt") ? 1 : 0)
                    .put("sdk_check", new JSONObject()
                            .put("show_issues", c.flag("lint_show_issues"))
                            .put("title", "SDK integration issues")
                            .put("doc_url", "https://www.vendor.example/help/sdk_guide.html")));
        });
        // func-switch: the on/off of each function; Config keys of the same names turn them.
        s.route("/func-switch.html", r -> {
            device(r);
            return Reply.ok(new JSONObject()
                    .put("upgrade", !"0".equals(c.get("upgrade", "1")))
                    .put("notice", c.flag("notice"))
                    .put("pay", !"0".equals(c.get("pay", "1")))
                    .put("paid_check", c.flag("paid_check"))
                    .put("abnormal_check", !"0".equals(c.get("abnormal_check", "1")))
                    .put("intercept", !"0".equals(c.get("intercept", "1"))));
        });
        // conf: the game's run-time config, keyed as ProviderConfig reads it.
        s.route("/conf.html", r -> {
            if ("pay".equals(r.param("func"))) return RechargeEndpoints.payConf(c);
            JSONObject device = device(r);
            String gameKey = device.optString("GAME_KEY");
            if (gameKey.isEmpty()) {
                return Reply.of(401, "game key missing", null);
            }
            // The device identity each game's SDK last sent.
            s.state.table("devices").put(gameKey, device);
            return Reply.ok(ServicesUiEndpoints.conf(c, OneKeyEndpoints.conf(c, FabEndpoints.conf(c, new JSONObject()
                    .put("game_key", gameKey)
                    .put("exclusive", ExclusiveEndpoints.exclusive(c)).put("activation", ExclusiveEndpoints.activation(c))
                    .put("upgrade", new JSONObject().put("enabled", true))
                    .put("notice", new JSONObject().put("enabled", true)
                            .put("show_maintain", true)
                            .put("title", c.get("notice_title", "Maintenance notice"))
                            .put("link", NOTICE_URL)
                            .put("closable", !"0".equals(c.get("notice_closable", "1"))))
                    .put("pay", new JSONObject().put("enabled", true))
                    .put("paid_check", new JSONObject().put("enabled", false))
                    .put("heartbeat", AntiEndpoints.withAnti(s, new JSONObject().put("url", HEARTBEAT_URL)
                            .put("interval", c.getInt("heartbeat_interval", 60))))
                    .put("abnormal_check", new JSONObject().put("enabled", true)
                            .put("interval", c.getInt("abnormal_check_interval", 60)))
                    .put("account", new JSONObject().put("intercept", true).put("auto_dismiss", false)
                            .put("protocol", c.get("protocol_version", "1")))
                    .put("agreement", new JSONObject().put("version", c.get("protocol_version", "1")))
                    .put("user", new JSONObject().put("show_idcard_state", true))
                    .put("team", new JSONObject().put("team", c.get("team", "")))
                    .put("sdk_global", new JSONObject().put("should_intercept", false)
                            .put("launch_gamebox", c.flag("launch_gamebox")))))));
        });
        // The maintenance page the notice dialog loads.
        s.route("/maintain.html", r -> Reply.raw(200, "text/html; charset=utf-8",
                ("<html><body><h3>" + c.get("notice_title", "Maintenance notice") + "</h3><p>"
                        + c.get("notice_content", "The game servers are under maintenance.")
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        // check-upgrade: up to date (10501) unless Config upgrade_version_code is above the game's.
        s.route("/check-upgrade.html", r -> {
            JSONObject device = device(r);
            int current = Integer.parseInt(r.param("versioncode") == null ? "0" : r.param("versioncode"));
            int newest = c.getInt("upgrade_version_code", 0);
            if (newest <= current) {
                return Reply.of(10501, "already the newest version", null);
            }
            String pkg = device.optString("BID");
            byte[] apk = ServicesUiEndpoints.apk(pkg + "-" + newest);
            JSONObject result = new JSONObject()
                    .put("id", s.state.nextId())
                    .put("version", c.get("upgrade_version_name", "v" + newest))
                    .put("versioncode", newest)
                    .put("dateline", System.currentTimeMillis() / 1000)
                    .put("is_compel", c.flag("upgrade_compel") ? "1" : "0")
                    .put("applog", c.get("upgrade_log", "Bug fixes and improvements."))
                    .put("packag", pkg)
                    .put("md5_file", ServicesUiEndpoints.md5(apk))
                    .put("size", apk.length + "B")
                    .put("size_byte", apk.length)
                    .put("downurl", "https://m.sdkapi.example/download/" + pkg + "-" + newest + ".apk")
                    .put("patch", "")
                    .put("config", new JSONObject().put("game_box_only", 0).put("game_box_show", 0));
            // Config upgrade_patch=1: a patch from the apk released for the game's version, when that
            // is the installed one (md5File).
            byte[] old = ServicesUiEndpoints.apk(pkg + "-" + current);
            if (c.flag("upgrade_patch") && ServicesUiEndpoints.md5(old).equals(r.param("md5File"))) {
                byte[] patch = ServicesUiEndpoints.bsdiff(old, apk);
                result.put("patch", "https://m.sdkapi.example/download/" + pkg + "-" + current + "-" + newest + ".apk.patch")
                        .put("patchSize", patch.length + "B").put("patchSizeByte", patch.length)
                        .put("patchMd5", ServicesUiEndpoints.md5(patch));
            }
            return Reply.ok(result);
        });
        // label-index, key sdk_login_popup: the texts of the "please log in" popup.
        s.label("sdk_login_popup", r -> Reply.ok(new JSONObject()
                    .put("title", c.get("intercept_title", "Log in to play"))
                    .put("content", c.get("intercept_content", "Please log in to keep your game progress."))
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "Log in").put("func", "login")))));
        // oauth: a state with a session answers its user (200); no session means not logged in
        // (607, with the web login pages).
        s.route("/oauth.html", r -> {
            JSONObject user = user(s, r.param("state"));
            if (user == null) {
                return Reply.of(607, "not logged in", new JSONObject()
                        .put("login_url", c.get("login_url", "https://m.api.example/openapi/oauth-login.html"))
                        .put("login_url_backup", c.get("login_url", "https://m.api.example/openapi/oauth-login.html")));
            }
            return Reply.ok(user);
        });
        // NetworkChecker and DomainRecovery's check.
        s.route("/check.html", r -> Reply.ok(new JSONObject()));
        // The fingerprint server (Shumei's answer shape, code 1100): a device (its Android id and
        // model) is given an id made from these at its first request, and the same id after that.
        s.route("/deviceprofile/v4", r -> {
            JSONObject body = new JSONObject(r.text());
            String device = body.optString("androidId") + "/" + body.optString("model");
            Map<String, JSONObject> ids = s.state.table("fingerprints");
            if (!ids.containsKey(device)) {
                ids.put(device, new JSONObject().put("deviceId", "sm" + UUID.nameUUIDFromBytes(
                        device.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")));
            }
            return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 1100).put("requestId", s.state.nextId())
                    .put("deviceId", ids.get(device).getString("deviceId")).toString().getBytes(StandardCharsets.UTF_8));
        });
        // The server's own call: the device identity the game's SDK last sent (conf.html).
        s.route("/standin/device", r -> Reply.ok(s.state.table("devices").get(r.param("game_key"))));
        // The SDK's heartbeat and app-state actions: kept per state; a state without session is
        // told its login ended (606).
        s.route("/heartbeat.html", r -> {
            String state = r.param("state") == null ? "" : r.param("state");
            s.state.table("heartbeats").put(s.state.nextId(), new JSONObject()
                    .put("action", r.param("action")).put("state", state));
            if (!state.isEmpty() && user(s, state) == null) {
                return Reply.of(606, "login expired", new JSONObject().put("msg", "Your login has expired.")
                        .put("buttons", new JSONArray()));
            }
            return Reply.ok(new JSONObject().put("msg", "").put("buttons", new JSONArray()));
        });
        // A session marked "kicked" (its user logged in elsewhere; Config kicked_users: uids) answers 105.
        s.route("/oauth-abnormalCheck.html", r -> {
            JSONObject session = s.state.sessions.get(r.param("state") == null ? "" : r.param("state"));
            if (session != null && (session.optBoolean("kicked")
                    || ("," + c.get("kicked_users", "") + ",").contains("," + session.optString("uid") + ","))) {
                return Reply.of(105, "abnormal login", new JSONObject()
                        .put("content", "Your account has logged in on another device.")
                        .put("btn_ok", "OK").put("time", c.getInt("kickoff_secs", 30)));
            }
            return Reply.ok(new JSONObject());
        });
    }

    /** The user of a session (state -> {uid}, uid -> account row), or null. */
    static JSONObject user(StandInServer s, String state) throws Exception {
        JSONObject session = state == null ? null : s.state.sessions.get(state);
        JSONObject account = session == null ? null : s.state.accounts.get(session.optString("uid"));
        return account == null ? null : new JSONObject(account.toString()).put("state", state);
    }

    /** The device params: "device" as JSON, or "env" as AES-CBC of it with the SDK's key. */
    static JSONObject device(Request r) throws Exception {
        if (r.param("env") != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"),
                    new IvParameterSpec("AES_IV__16_BYTES".getBytes()));
            return new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.param("env"))),
                    StandardCharsets.UTF_8));
        }
        return new JSONObject(r.param("device") == null ? "{}" : r.param("device"));
    }
}
