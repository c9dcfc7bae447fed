// Part of the stand-in for the game's servers: the account endpoints (web login page and its oauth
// callback, logout, agreements, risk verification: image captcha, SMS code, slider, click-words and web
// captchas). Seeds a few accounts; their passwords are kept apart from the account rows the SDK is sent.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class AccountEndpoints {
    static final String CALLBACK_URL = "https://m.api.example/openapi/oauth-callback.html";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        Config c = s.config;
        State st = s.state;
        Map<String, JSONObject> passwords = st.table("passwords");
        Map<String, JSONObject> agreements = st.table("agreements");
        Map<String, JSONObject> captchas = st.table("captchas");
        Map<String, JSONObject> sms = st.table("sms");
        Map<String, JSONObject> tokens = st.table("captcha_tokens");
        seed(s, "10001", "player1", "pass111", "Player One", "13800000001");
        seed(s, "10002", "player2", "pass222", "Player Two", "");
        seed(s, "10003", "player3", "pass333", "Player Three", "13800000003");

        // The web login page: a form whose submit navigates to the oauth callback.
        s.route("/oauth-login.html", r -> html("<h3>Log in</h3><form method='get' action='" + CALLBACK_URL + "'>"
                + "<input name='username'/><input name='password' type='password'/><button>Log in</button></form>"));
        // The callback: checks the account's password, then any risk verification (Config risk_users,
        // risk_type 1 SMS / 2 slider / 3 click words / 4 web / 5 notice), then starts a session.
        s.route("/oauth-callback.html", r -> {
            JSONObject account = byName(st, r.param("username"));
            JSONObject pass = account == null ? null : passwords.get(account.getString("uid"));
            if (pass == null || !pass.getString("password").equals(r.param("password"))) {
                return Reply.of(10102, "Wrong username or password", null);
            }
            boolean risky = ("," + c.get("risk_users", "player3") + ",").contains("," + account.getString("username") + ",");
            if (risky && !verified(st, account, r.param("captcha"))) {
                String type = c.get("risk_type", "1");
                String base = "https://m.4399api.com/captcha/";
                String url = "2".equals(type) ? base + "jigsaw.html" : "3".equals(type) ? base + "click.html" : base + "sm.html";
                if ("4".equals(type)) {
                    // The web captcha's rid, issued here as well as by its page (whose script no WebView here
                    // runs); it follows from the server's ids, so a scripted run meets the same one each time.
                    String rid = "rid" + st.nextId();
                    tokens.put(rid, new JSONObject());
                    url += "?rid=" + rid;
                }
                JSONObject verify = new JSONObject().put("type", Integer.parseInt(type))
                        .put("title", "5".equals(type) ? "This account is locked." : "Please verify it is you")
                        .put("url", url)
                        .put("ab_id", st.nextId())
                        .put("button", new JSONObject().put("name", "OK").put("action", c.get("risk_action", "exit_popup")));
                return Reply.of("5".equals(type) ? 104 : c.getInt("risk_code", 101), "Verification needed",
                        new JSONObject().put("verify", verify).put("user", new JSONObject().put("uid", account.getString("uid"))));
            }
            String state = UUID.randomUUID().toString().replace("-", "");
            st.sessions.put(state, new JSONObject().put("uid", account.getString("uid")));
            JSONObject user = StartEndpoints.user(s, state);
            String bind = c.get("bind_phone", "");
            if (!bind.isEmpty() && account.optString("bindedphone").isEmpty()) {
                JSONObject event = new JSONObject().put("type", "redirect").put("title", "Bind your phone")
                        .put("url", new JSONObject().put("type", "phone").put("value", "https://m.api.example/bind-phone.html#" + account.getString("uid")));
                if ("skip".equals(bind)) {
                    event.put("btn_skip", new JSONObject().put("name", "Skip"));
                }
                return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 200).put("message", "success")
                        .put("result", user).put("connects", new JSONObject().put("event", event)).toString().getBytes(StandardCharsets.UTF_8));
            }
            return Reply.ok(user);
        });
        // The bind-phone page; its script reports to the SDK through bindPhoneCallback.
        s.route("/bind-phone.html", r -> html("<h3>Bind your phone</h3><input name='phone'/>"));
        s.route("/oauth-out.html", r -> {
            st.sessions.remove(r.param("state") == null ? "" : r.param("state"));
            return Reply.ok(new JSONObject());
        });

        // Agreements, by device: the login window's (label sdk_login_window) and the protocol notice
        // both ask again only when Config protocol_version differs from what this device agreed to.
        s.label("sdk_login_window", r -> agreed(agreements, r, c) ? Reply.of(200, "success", null)
                : Reply.ok(agreement(c).put("tips", "")
                .put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                .put("btn_cancel", new JSONObject().put("name", "Decline").put("func", c.get("decline_func", "cancel")))));
        s.route("/protocol-notice.html", r -> c.get("protocol_version", "1").equals(r.param("protocol"))
                ? Reply.of(200, "success", null)
                : Reply.ok(agreement(c).put("buttons", new JSONArray()
                .put(new JSONObject().put("name", "Decline").put("func", c.get("decline_func", "cancel")))
                .put(new JSONObject().put("name", "Agree").put("func", "ok")))));
        s.route("/protocol-agree.html", r -> {
            agreements.put(StartEndpoints.device(r).optString("UDID"), new JSONObject()
                    .put("version", r.param("protocol")).put("uid", r.param("uid")));
            return Reply.ok(new JSONObject());
        });
        s.label("sdk_captcha_sms", r -> Reply.ok(new JSONObject().put("tips", "Enter your phone and the code we text you.")));
        s.label("sdk_captcha_captcha", r -> Reply.ok(new JSONObject().put("tips", "Type the characters in the picture.")));

        // SMS verification: an image captcha, then the texted code (printed, as the phone would show
        // it), then the code's check. Config captcha_code / sms_code: what the next picture / SMS
        // carries (random without), so a scripted run can read them as a player would.
        s.route("/oauth-captcha.html", r -> {
            String id = st.nextId();
            String code = c.get("captcha_code", digits(4));
            captchas.put(id, new JSONObject().put("code", code));
            BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 120, 40);
            g.setColor(Color.BLUE);
            g.drawString(code, 40, 25);
            return Reply.ok(new JSONObject().put("captcha_id", id).put("image", png(img)));
        });
        s.route("/oauth-smPhoneSms.html", r -> {
            JSONObject captcha = captchas.remove(String.valueOf(r.param("captcha_id")));
            if (captcha == null || !captcha.getString("code").equals(r.param("captcha_code"))) {
                return Reply.of(10212, "Wrong picture code", null);
            }
            String code = c.get("sms_code", digits(6));
            sms.put(r.param("phone"), new JSONObject().put("code", code).put("verified", false));
            System.out.println("[server] SMS to " + r.param("phone") + ": your code is " + code);
            return Reply.ok(new JSONObject());
        });
        s.route("/oauth-doPhoneValidate.html", r -> {
            JSONObject sent = sms.get(String.valueOf(r.param("phone")));
            if (sent == null || !sent.getString("code").equals(r.param("sms_code"))) {
                return Reply.of(10213, "Wrong SMS code", null);
            }
            sent.put("verified", true);
            return Reply.ok(new JSONObject());
        });

        // Slider: a background with a gap and the piece; the check decrypts the offset the SDK sends.
        s.route("/captcha/jigsaw.html", r -> {
            String id = st.nextId();
            int gap = 100 + RANDOM.nextInt(300);
            captchas.put(id, new JSONObject().put("gap", gap));
            BufferedImage bg = new BufferedImage(544, 306, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bg.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 544, 306);
            g.setColor(Color.BLACK);
            g.fillRect(gap, 120, 60, 60);
            BufferedImage piece = new BufferedImage(60, 306, BufferedImage.TYPE_INT_ARGB);
            piece.createGraphics().fillRect(0, 120, 60, 60);
            return Reply.of(100, "success", new JSONObject().put("captchaId", id).put("img", png(bg)).put("piece", png(piece)));
        });
        s.route("/captcha/jigsaw-check.html", r -> {
            JSONObject captcha = captchas.remove(String.valueOf(r.param("captchaId")));
            int x = new JSONObject(decrypt(r.param("v"))).optInt("x", -1000);
            return captcha != null && Math.abs(x - captcha.getInt("gap")) <= 10
                    ? Reply.of(100, "success", token(tokens, r.param("captchaId"))) : Reply.of(101, "Not matched, try again", null);
        });
        // Click words: four characters (the view submits after four taps) drawn at places kept by the
        // server, clicked in order. The places follow from the captcha id (so a scripted run meets the
        // same ones each time) and are printed (in the 544x306 picture).
        s.route("/captcha/click.html", r -> {
            String id = st.nextId();
            String text = "ABCD";
            JSONArray at = new JSONArray();
            java.util.Random places = new java.util.Random(Long.parseLong(id));
            BufferedImage img = new BufferedImage(544, 306, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            for (int i = 0; i < text.length(); i++) {
                int x = 40 + places.nextInt(460), y = 40 + places.nextInt(230);
                g.drawString(text.substring(i, i + 1), x, y);
                at.put(new JSONObject().put("x", x).put("y", y));
            }
            captchas.put(id, new JSONObject().put("at", at));
            System.out.println("[server] click words " + text + " drawn at " + at);
            return Reply.of(100, "success", new JSONObject().put("captchaId", id).put("img", png(img)).put("text", text));
        });
        s.route("/captcha/click-check.html", r -> {
            JSONObject captcha = captchas.remove(String.valueOf(r.param("captchaId")));
            JSONArray clicks = new JSONObject(r.param("v")).getJSONArray("c");
            boolean ok = captcha != null && clicks.length() == captcha.getJSONArray("at").length();
            for (int i = 0; ok && i < clicks.length(); i++) {
                JSONObject p = clicks.getJSONObject(i), q = captcha.getJSONArray("at").getJSONObject(i);
                ok = Math.abs(p.getInt("x") - q.getInt("x")) <= 20 && Math.abs(p.getInt("y") - q.getInt("y")) <= 20;
            }
            return ok ? Reply.of(100, "success", token(tokens, r.param("captchaId"))) : Reply.of(101, "Not matched, try again", null);
        });
        // The web captcha page: its script reports {"pass":true,"rid":..} through SmJsInterface.onSuccess.
        s.route("/captcha/sm.html", r -> {
            String rid = UUID.randomUUID().toString();
            tokens.put(rid, new JSONObject());
            return html("<h3>Slide to verify</h3><div id='rid'>" + rid + "</div>");
        });
    }

    private static void seed(StandInServer s, String uid, String name, String password, String nick, String phone) {
        try {
            s.state.accounts.put(uid, new JSONObject().put("uid", uid).put("username", name).put("nick", nick)
                    .put("bindedphone", phone).put("avatar_middle", "").put("hello", "Welcome back, " + nick + "!")
                    .put("access_token", "at" + uid).put("account_type", "4399").put("idcard_state", 1));
            s.state.table("passwords").put(uid, new JSONObject().put("password", password));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject byName(State st, String name) {
        for (JSONObject a : st.accounts.values()) {
            if (a.optString("username").equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** A passed check: an SMS code verified for the account's phone, or a captcha token not used before. */
    private static boolean verified(State st, JSONObject account, String captcha) throws Exception {
        if (captcha == null) {
            return false;
        }
        JSONObject v = new JSONObject(captcha);
        if ("1".equals(v.optString("type"))) {
            JSONObject sent = st.table("sms").get(Base64.getEncoder().encodeToString(("TiXOU" + v.optString("phone")).getBytes()));
            return v.optString("phone").equals(account.optString("bindedphone")) && sent != null
                    && sent.optBoolean("verified") && sent.getString("code").equals(v.optString("sms_code"));
        }
        return st.table("captcha_tokens").remove(v.has("rid") ? v.optString("rid") : v.optString("v_token")) != null;
    }

    private static boolean agreed(Map<String, JSONObject> agreements, Request r, Config c) throws Exception {
        JSONObject a = agreements.get(StartEndpoints.device(r).optString("UDID"));
        return a != null && a.optString("version").equals(c.get("protocol_version", "1"));
    }

    private static JSONObject agreement(Config c) throws Exception {
        return new JSONObject().put("title", "User agreement v" + c.get("protocol_version", "1"))
                .put("content", "Please read and agree to the user agreement and the privacy policy.")
                .put("read", "Tap the titles to read them in full.");
    }

    private static JSONObject token(Map<String, JSONObject> tokens, String captchaId) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new JSONObject().put("captchaId", captchaId));
        return new JSONObject().put("token", token);
    }

    /** The slider's offset as the SDK encrypts it (AES-CBC, key the MD5 of its key seed). */
    private static String decrypt(String v) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("YOUR_AES_KEY_SEED".getBytes()), "AES"),
                new IvParameterSpec("YOUR_16_BYTE_IV_".getBytes()));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(v)), StandardCharsets.UTF_8);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Reply html(String body) {
        return Reply.raw(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
