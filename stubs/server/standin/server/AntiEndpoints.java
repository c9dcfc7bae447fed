// Part of the stand-in for the game's servers: the anti-addiction endpoints (play-time heartbeat and its
// popups, real-name registration, the real-name dialog texts, the authentication wizard's config).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rules (Config keys, defaults): a player without a real name is a guest with anti_trial_secs (3600) of
 * play a day; a minor (under 18 by the ID's birth date) may play anti_minor_daily_secs (5400) a day and
 * not from anti_curfew_start (22) to anti_curfew_end (8) o'clock; anti_warn_secs (600) before a minor's
 * time is up the heartbeat starts the countdown. anti_fail=1 makes the heartbeat fail (HTTP 503); anti_review=1
 * sends real-name submits to manual review, which ends when it is set back to 0. A minor's orders meet payLimit's
 * spending limits.
 */
final class AntiEndpoints {
    private static final String FEEDBACK_URL = "https://my.sdk-vendor.example/feedback/index.html?from=anti";
    private static final String IDCARD_URL = "https://m.api.example/openapiv2/bind-idcard.html";
    private static final String PHONE_URL = "https://m.api.example/openapiv2/bind-phone.html";

    static void register(StandInServer s) {
        Config c = s.config;
        // Play time per player and day; the reply is signed with the config's heartbeat secret.
        s.route("/online/heartbeat", r -> {
            String uid = String.valueOf(r.param("uid"));
            JSONObject account = s.state.accounts.get(uid);
            if (account == null || !account.optString("access_token").equals(String.valueOf(r.param("access_token")))) {
                return signed(c, 401, "user invalid", null);
            }
            review(c, account);
            if (c.flag("anti_fail")) {
                return Reply.raw(503, Reply.JSON, "{\"code\":503,\"message\":\"server busy\"}".getBytes(StandardCharsets.UTF_8));
            }
            JSONObject player = s.state.table("anti_players").computeIfAbsent(uid, k -> new JSONObject());
            String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
            if (!today.equals(player.optString("day"))) {
                player.put("day", today).put("played", 0);
            }
            int duration = Integer.parseInt(r.param("duration") == null ? "0" : r.param("duration"));
            // Without the last token given out, the whole duration is new play time.
            String token = r.param("token") == null ? "" : r.param("token");
            boolean known = !token.isEmpty() && token.equals(player.optString("token"));
            int delta = known ? duration - player.optInt("last") : duration;
            if (!known) {
                token = s.state.nextId();
            }
            player.put("token", token).put("last", duration).put("played", player.optInt("played") + Math.max(0, delta));

            JSONObject result = new JSONObject().put("token", token)
                    .put("interval", c.getInt("heartbeat_interval", 60))
                    .put("verify_status", account.has("id_birth") ? 1 : 0)
                    .put("idcard_status", account.has("id_birth") ? 1 : 0);
            int played = player.optInt("played");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int curfewStart = c.getInt("anti_curfew_start", 22), curfewEnd = c.getInt("anti_curfew_end", 8);
            boolean curfew = curfewStart > curfewEnd ? hour >= curfewStart || hour < curfewEnd
                    : hour >= curfewStart && hour < curfewEnd;

            // A new login session starts the watch (the SDK starts its ticker on 100); later beats get the rules.
            StringBuilder sessions = new StringBuilder();
            for (Map.Entry<String, JSONObject> e : new TreeMap<>(s.state.sessions).entrySet()) {
                if (uid.equals(e.getValue().optString("uid"))) {
                    sessions.append(e.getKey()).append(',');
                }
            }
            if (!sessions.toString().equals(player.optString("watching"))) {
                player.put("watching", sessions.toString());
                return signed(c, 100, "start", result);
            }
            if (account.optBoolean("review")) {
                return signed(c, 201, "under review", result.put("pop_config", new JSONArray().put(reviewDialog())));
            }
            if (!account.has("id_birth")) {
                int left = c.getInt("anti_trial_secs", 3600) - played;
                if (left <= 0) {
                    // The tip, then the real-name form it opens.
                    return signed(c, 201, "trial over", result
                            .put("pop_config", new JSONArray().put(new JSONObject().put("type", 5)
                                    .put("content", "Your guest trial is over. Please register your real name.")
                                    .put("popup_id", "realname").put("last", 3)))
                            .put("other_popups", new JSONObject().put("realname", realNameForm())));
                }
                if (left <= c.getInt("anti_warn_secs", 600)) {
                    return signed(c, 201, "trial ending", result.put("pop_config", new JSONArray()
                            .put(bubble("trial", "Guest trial: " + (left + 59) / 60 + " min left.", 0))));
                }
            } else if (age(account.optString("id_birth")) < 18) {
                int left = Math.min(c.getInt("anti_minor_daily_secs", 5400) - played,
                        curfew ? 0 : secondsUntil(curfewStart));
                if (left <= 0) {
                    return signed(c, 203, "play time over", result.put("pop_config", new JSONArray()
                            .put(bigDialog("limit", curfew ? "Minors may not play at this hour."
                                    : "You have used up today's play time.", 0))));
                }
                if (left <= c.getInt("anti_warn_secs", 600)) {
                    JSONArray moments = new JSONArray();
                    for (int m : new int[]{300, 60}) {
                        if (m < left) {
                            moments.put(bubble("moment" + m, "Play time ends in " + m / 60 + " min.", m));
                        }
                    }
                    // The SDK counts down only with at least one moment.
                    if (moments.length() == 0) {
                        moments.put(bubble("moment", "Play time ends soon.", left - 5));
                    }
                    return signed(c, 202, "play time ending", result.put("time_remaining", left)
                            .put("countdown", moments)
                            .put("offline", bigDialog("offline", "Play time is over for today.", 0)));
                }
            }
            // Face verification during play (FaceEndpoints): anti_face_verify=1 until the player is verified.
            if (c.flag("anti_face_verify") && !FaceEndpoints.verified(s, uid)) {
                return signed(c, 201, "face verification", result.put("pop_config", new JSONArray().put(FaceEndpoints.verifyPopup(s, uid))));
            }
            return signed(c, 200, "success", result);
        });
        // Real-name submit: the ID's form and check digit, then the account keeps the birth date. The
        // server's own call /standin/realname takes what the bind-idcard page's form posts for a player
        // (uid, name, id, in plain text), as no page here runs the form.
        StandInServer.Handler realName = r -> {
            boolean form = r.path.startsWith("/standin/");
            JSONObject user = form ? s.state.accounts.get(String.valueOf(r.param("uid"))) : StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "not logged in", null);
            }
            String name = form ? String.valueOf(r.params().getOrDefault("name", "")) : decode("zExv8", r.param("real_name"));
            String id = form ? String.valueOf(r.params().getOrDefault("id", "")) : decode("UPaGq", r.param("id_serial"));
            if (name.trim().length() < 2) {
                return Reply.of(3, "Please enter your real name.", null);
            }
            if (!validId(id)) {
                return Reply.of(3, "The ID number is not valid.", null);
            }
            JSONObject account = s.state.accounts.get(user.optString("uid"));
            boolean review = c.flag("anti_review");
            account.put("review", review).put("idcard_editable", false);
            account.put("review_birth", id.substring(6, 14));
            if (review) {
                account.put("idcard_state", 2).put("validateState", 0);
            } else {
                review(c, account);
            }
            return Reply.of(200, review ? "Submitted for review." : "Real name registered.", new JSONObject()
                    .put("id_info", new JSONObject().put("idcard_state", account.optInt("idcard_state"))
                            .put("id_checked_real", account.optBoolean("id_checked_real"))
                            .put("idcard_editable", false)
                            .put("validateState", account.optInt("validateState"))));
        };
        s.route("/oauth-realname.html", realName);
        s.route("/standin/realname", realName);
        // The real-name form, or the manual review dialog (type 4) while a submit is reviewed.
        s.label("sdk_smrz_window_v2", r -> {
            JSONObject user = reviewedUser(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "not logged in", null);
            }
            return Reply.ok(user.optBoolean("review") ? reviewDialog() : realNameForm());
        });
        // The confirm prompt before a minor's submit.
        s.label("sdk_smrz_window_ok", r -> Reply.ok(new JSONObject()
                .put("title", "Confirm your details")
                .put("content", "This ID belongs to a minor: play time will be limited. Submit?")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Submit"))
                        .put(new JSONObject().put("name", "Edit")))));
        // The authentication wizard's config: passed (1) with a real name, auditing (2) under review,
        // else the steps still to do (phone binding first when no phone is bound).
        s.route("/flex-index.html", r -> {
            JSONObject user = reviewedUser(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "not logged in", null);
            }
            int status = user.has("id_birth") ? 1 : user.optBoolean("review") ? 2 : 0;
            JSONArray steps = new JSONArray();
            if (user.optString("bindedphone").isEmpty()) {
                steps.put(new JSONObject().put("type", "phone").put("value", PHONE_URL));
            }
            steps.put(new JSONObject().put("type", "idcard").put("value", IDCARD_URL));
            return Reply.ok(new JSONObject().put("status", status).put("config", new JSONObject()
                    .put("title", "Account check")
                    .put("content", "Please complete these steps to keep playing.")
                    .put("tips", "Your details are only used for the anti-addiction rules.")
                    .put("btn_skip", new JSONObject().put("name", "Later").put("func", "skip"))
                    .put("btn_x", new JSONObject().put("name", "Close").put("func", "close"))
                    .put("buttons", new JSONArray().put(status == 2
                            ? new JSONObject().put("name", "OK").put("func", "close")
                            : new JSONObject().put("name", "Start").put("func", "auth").put("url", steps)))));
        });
    }

    /**
     * A minor's order over the spending limits gets the order reply with the limit dialog's data, else null: under 8
     * no payments; under 16 at most 50 a payment and 200 in all paid orders; under 18 at most 100 and 400.
     */
    static JSONObject payLimit(StandInServer s, JSONObject account, int money) throws Exception {
        int age = account.has("id_birth") ? age(account.getString("id_birth")) : 18;
        int one = age < 8 ? 0 : age < 16 ? 50 : 100, paid = 0;
        for (JSONObject o : s.state.orders.values()) {
            paid += account.optString("uid").equals(o.optString("uid")) && "paid".equals(o.optString("status")) ? o.optInt("money") : 0;
        }
        if (age >= 18 || money <= one && paid + money <= one * 4) {
            return null;
        }
        return new JSONObject().put("stat", age < 8 ? "idcard_less_8" : age < 16 ? "idcard_less_16" : "idcard_less_18")
                .put("msg", "Spending limit for minors").put("data", new JSONObject()
                        .put("tips", age < 8 ? "Players under 8 can not pay in games." : "Players under " + (age < 16 ? 16 : 18)
                                + " may pay at most " + one + " a time and " + one * 4 + " a month.")
                        .put("one_limit_money", one).put("month_limit_money", one * 4).put("detail_url", FEEDBACK_URL)
                        .put("button_num", 1).put("button1_content", "OK"));
    }

    /**
     * Ends a review once anti_review is off: the submitted birth date is taken.
     */
    private static void review(Config c, JSONObject account) throws Exception {
        if (account.has("review_birth") && !c.flag("anti_review")) {
            String birth = account.getString("review_birth");
            account.remove("review_birth");
            account.put("review", false).put("id_birth", birth).put("age", age(birth))
                    .put("idcard_state", 1).put("id_checked_real", true).put("validateState", 1);
        }
    }

    /** The session's user, after any review ended. */
    private static JSONObject reviewedUser(StandInServer s, String state) throws Exception {
        JSONObject user = StartEndpoints.user(s, state);
        if (user != null) {
            review(s.config, s.state.accounts.get(user.optString("uid")));
        }
        return StartEndpoints.user(s, state);
    }

    /**
     * conf.html's heartbeat settings: the secret that signs the heartbeat's replies, and the retry dialog.
     */
    static JSONObject withAnti(StandInServer s, JSONObject heartbeat) throws Exception {
        return heartbeat.put("secret", secret(s.config)).put("sign_required", true)
                .put("ptid", "standin")
                .put("retry_dialog", new JSONObject().put("enabled", true).put("max_count", 1)
                        .put("title", "Network problem")
                        .put("message", "The play-time check failed.")
                        .put("buttons", new JSONArray()
                                .put(new JSONObject().put("text", "Retry").put("event", "retry"))
                                .put(new JSONObject().put("text", "Quit").put("event", "kill_process"))));
    }

    private static String secret(Config c) {
        if (c.get("heartbeat_secret", "").isEmpty()) {
            c.set("heartbeat_secret", Long.toHexString(Double.doubleToLongBits(Math.random())));
        }
        return c.get("heartbeat_secret", "");
    }

    /** The envelope with "sign" first: MD5 of the envelope without it plus the secret, as the SDK checks. */
    private static Reply signed(Config c, int code, String message, JSONObject result) throws Exception {
        String body = "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message)
                + (result == null ? "" : ",\"result\":" + result) + "}";
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((body + secret(c)).getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        return Reply.raw(200, Reply.JSON, ("{\"sign\":\"" + sign + "\"," + body.substring(1)).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject button(String name, String func, String popupId) throws Exception {
        return new JSONObject().put("name", name).put("func", func).put("popup_id", popupId);
    }

    private static JSONObject bubble(String id, String content, int moment) throws Exception {
        return new JSONObject().put("type", 2).put("id", id).put("moment", moment).put("content", content)
                .put("link", new JSONObject().put("url", FEEDBACK_URL).put("text", "Details"))
                .put("final", new JSONObject().put("time", 5).put("text", "Close (%ds)"))
                .put("buttons", new JSONArray().put(button("Register real name", "wssfxx", "")));
    }

    private static JSONObject bigDialog(String id, String content, int beforeStart) throws Exception {
        return new JSONObject().put("type", 1).put("id", id).put("blocking", 1).put("hide_fab", 1)
                .put("title", "Healthy play reminder").put("content", content)
                .put("link", new JSONObject().put("url", FEEDBACK_URL).put("text", "Anti-addiction rules"))
                .put("before_start", beforeStart)
                .put("buttons", new JSONArray().put(button("Exit game", "exit_game", ""))
                        .put(button("Switch account", "switch_account", "")));
    }

    private static JSONObject realNameForm() throws Exception {
        // The form shows title, tips and law_content (no top-level content).
        return new JSONObject().put("type", 3).put("title", "Real-name registration")
                .put("tips", "Minors' play time is limited.")
                .put("label_name", "Name").put("label_idcard", "ID number")
                .put("input_name_placeholder", "Your real name").put("input_idcard_placeholder", "18-digit ID number")
                .put("input_name_limit", 15).put("input_idcard_limit", 18)
                .put("link", new JSONObject().put("url", FEEDBACK_URL).put("text", "Problems?"))
                .put("close_button", button("Exit game", "exit_game", "").put("icon", "close"))
                .put("switch_account_button", button("Switch account", "switch_account", "").put("show", true))
                .put("pay_switch_account_button", button("Switch account", "switch_account", "").put("show", false))
                .put("buttons", new JSONArray().put(button("Submit", "submit", "")))
                .put("law_content", new JSONObject().put("content", "By law, players must register their real name."));
    }

    private static JSONObject reviewDialog() throws Exception {
        // As the form: title and tips show, a top-level content would not.
        return new JSONObject().put("type", 4).put("title", "Manual review")
                .put("tips", "Your real-name details are being reviewed.")
                .put("link", new JSONObject().put("url", FEEDBACK_URL).put("text", "Contact us"))
                .put("aut_link", new JSONObject().put("url", IDCARD_URL + "?uid=%s&token=%s&game=%s").put("text", "Review status"))
                .put("close_button", button("Check again", "exit_popup", "").put("icon", "close"))
                .put("switch_account_button", button("Switch account", "switch_account", "").put("show", true))
                .put("buttons", new JSONArray().put(button("Review status", "", "")
                        .put("url", IDCARD_URL + "?uid=%s&token=%s&game=%s")));
    }

    /** The client's encoding: Base64 of the salt followed by the value. */
    private static String decode(String salt, String param) {
        String plain = param == null ? "" : new String(Base64.getDecoder().decode(param), StandardCharsets.UTF_8);
        return plain.startsWith(salt) ? plain.substring(salt.length()) : "";
    }

    /** 18 characters: 17 digits with a real birth date, and the check character of their weighted sum. */
    static boolean validId(String id) {
        if (!id.matches("[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]")) {
            return false;
        }
        int[] weight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weight[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /** Whole years since the birth date yyyyMMdd. */
    static int age(String birth) {
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - Integer.parseInt(birth.substring(0, 4));
        int monthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return monthDay < Integer.parseInt(birth.substring(4)) ? years - 1 : years;
    }

    private static int secondsUntil(int hour) {
        Calendar now = Calendar.getInstance(), at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return (int) ((at.getTimeInMillis() - now.getTimeInMillis()) / 1000);
    }
}
