// Stands in for the game's pay servers: the pay config, the pre-order, coupons, VIP and tips for the
// channel page, the pay API (orders, captcha, coupon-only orders, status queries) and the pages the pay
// channels open. Orders stay unpaid until the server's own call /standin/pay marks them paid or failed.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class RechargeEndpoints {
    /** The channels the SDK knows, with the names the channel page shows. */
    private static final String[][] CHANNELS = {{"0", "Alipay"}, {"39", "QQ Wallet"}, {"54", "WeChat"},
            {"55", "WeChat Mini Program"}, {"77", "Balance"}, {"126", "Online Bank"}, {"136", "Credit Card"},
            {"222", "Game Card"}, {"160", "Phone Card"}};

    private RechargeEndpoints() {
    }

    static void register(StandInServer s) {
        Config c = s.config;
        State st = s.state;
        Map<String, JSONObject> coupons = st.table("coupons");
        Map<String, JSONObject> captchas = st.table("pay_captcha");

        // pay-index: the pre-order check of the game's order, signed as PayRequest signs it.
        s.route("/pay-index.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null || !user.optString("access_token").equals(r.param("token"))) {
                return Reply.of(401, "Please log in again", null);
            }
            String sign = sign(gameUnion(c) + "77" + r.param("pay_money") + r.param("mark") + user.getString("uid")
                    + URLEncoder.encode(user.optString("username"), "UTF-8") + user.optString("access_token"));
            if (!sign.equals(r.param("sdk_sign"))) {
                return Reply.of(403, "Bad order signature", null);
            }
            // Face verification before paying (FaceEndpoints): pay_face_verify=1 until the player is verified; pay_face_unavailable=1.
            if (c.flag("pay_face_unavailable")) {
                return Reply.of(11323, "Face verification unavailable", FaceEndpoints.limitPopup());
            }
            if (c.flag("pay_face_verify") && !FaceEndpoints.verified(s, user.getString("uid"))) {
                return Reply.of(11320, "Face verification needed", FaceEndpoints.payPopup(s, user.getString("uid")));
            }
            return Reply.ok(new JSONObject().put("uid", user.getString("uid")).put("money", r.param("pay_money")));
        });
        // Coupons of the session's user: usable ones reach the money, the best (largest) first.
        s.route("/pay-couponList.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            int money = parseInt(r.param("money"));
            JSONObject best = null;
            JSONArray usable = new JSONArray();
            JSONArray unusable = new JSONArray();
            for (JSONObject coupon : userCoupons(coupons, user.getString("uid"), "pay")) {
                if (coupon.optInt("min_recharge") > money) {
                    unusable.put(coupon);
                } else if (best == null || coupon.optInt("quota") > best.optInt("quota")) {
                    if (best != null) {
                        usable.put(best);
                    }
                    best = coupon;
                } else {
                    usable.put(coupon);
                }
            }
            return Reply.ok(new JSONObject().putOpt("best", best).put("useAbleList", usable)
                    .put("vipUseAbleList", new JSONArray()).put("unUseAbleList", unusable));
        });
        // Balance of the session's user (Config pay_balance) and its discount.
        s.route("/pay-balance.html", r -> StartEndpoints.user(s, r.param("state")) == null
                ? Reply.of(401, "Please log in again", null)
                : Reply.ok(new JSONObject().put("balance", Double.parseDouble(c.get("pay_balance", "0"))).put("discount", 1)));
        // The VIP profile for this money: the user's vip_level (Config pay_vip_level) and, with Config
        // pay_retain on, the prompt that asks the player to stay on the channel page.
        s.route("/pay-vipInfo.html", r -> {
            if (StartEndpoints.user(s, r.param("state")) == null) {
                return Reply.of(401, "Please log in again", null);
            }
            int level = c.getInt("pay_vip_level", 0);
            return Reply.ok(new JSONObject()
                    .put("vip", new JSONObject().put("vip_tag", level > 0 ? "vip" + level : "").put("level", level))
                    .put("vip_info", new JSONObject().put("show", level > 0 ? 1 : 0).put("vip_level", String.valueOf(level))
                            .put("interrupt", new JSONObject().put("normal_flow", c.flag("pay_retain") ? 0 : 1)
                                    .put("title", "Leave the payment?")
                                    .put("content", "Paying " + r.param("money") + " now earns " + parseInt(r.param("money")) * 10 + " VIP points.")
                                    .put("button1_name", "Leave").put("button2_name", "Keep paying"))));
        });
        // Tips for the result page: what the server holds about the order.
        s.route("/pay-tips.html", r -> {
            JSONObject order = st.orders.get(String.valueOf(r.param("order")));
            String status = order == null ? "none" : order.optString("status");
            return Reply.ok(new JSONObject()
                    .put("message", "failed".equals(status) ? "Order " + r.param("order") + " failed, nothing was charged." : "")
                    .put("tips", "unpaid".equals(status) ? "Order " + r.param("order") + " is not paid yet." : ""));
        });
        // After a paid order: the follow-up coupons granted to the user, and the VIP card.
        s.route("/pay-followUp.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            JSONArray granted = new JSONArray();
            for (JSONObject coupon : userCoupons(coupons, user.getString("uid"), "followup")) {
                granted.put(new JSONObject(coupon.toString()).put("button", new JSONObject().put("name", "Get").put("func", "get_at_sdk")));
            }
            JSONObject result = new JSONObject().put("coupons", new JSONArray()
                    .put(new JSONObject().put("title", granted.length() > 0 ? "Coupons for you" : "").put("coupons", granted)));
            int level = c.getInt("pay_vip_level", 0);
            if (level > 0) {
                result.put("vip", new JSONObject().put("title", "VIP " + level).put("content", "Points added")
                        .put("score", parseInt(r.param("money")) * 10).put("type", 1));
            }
            return Reply.ok(result);
        });
        // The test-recharge white list: Config virtual_recharge_uids.
        s.route("/pay-virtualRecharge.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            return user == null ? Reply.of(401, "Please log in again", null)
                    : Reply.ok(new JSONObject().put("is_white", whiteListed(c, user.getString("uid")) ? 1 : 0));
        });
        // The pay API: ac selects the call.
        s.route("/pay.html", r -> {
            String ac = String.valueOf(r.param("ac"));
            switch (ac) {
                case "payconfig":
                    return payConfig(c);
                case "api":
                case "chinaums":
                case "department":
                    return createOrder(s, r, coupons, captchas);
                case "coupon":
                    return couponOrder(s, r, coupons);
                case "captcha":
                    return captchaImage(c, captchas, r.param("uid"));
                case "checkcap":
                    JSONObject captcha = captchas.get(String.valueOf(r.param("uid")));
                    if (captcha != null && captcha.optString("code").equalsIgnoreCase(r.param("captcha"))) {
                        captcha.put("passed", true);
                        return Reply.ok(new JSONObject().put("stat", "success"));
                    }
                    return Reply.ok(new JSONObject().put("stat", "error").put("msg", "Wrong captcha"));
                case "display":
                case "query":
                    // The status is read both from "result" and from the top level (a plain GET poll).
                    JSONObject status = status(st.orders.get(String.valueOf(r.param("order"))));
                    return Reply.raw(200, Reply.JSON, new JSONObject(status.toString()).put("code", 200)
                            .put("message", "success").put("result", status).toString().getBytes(StandardCharsets.UTF_8));
                default:
                    return Reply.of(404, "unknown ac " + ac, null);
            }
        });
        // The pages the channels open: a web/card/browser pay page, and the WeChat H5 page.
        s.route("/standin/paypage", r -> Reply.raw(200, "text/html; charset=utf-8", ("<html><body><h3>Order "
                + r.param("order") + "</h3><a id=\"done\" href=\"" + base(r) + "/pay.html?ac=display&order=" + r.param("order")
                + "\">I have paid</a></body></html>").getBytes(StandardCharsets.UTF_8)));
        s.route("/standin/wechat", r -> Reply.raw(200, "text/html; charset=utf-8",
                ("<html><script>location.href='weixin://wap/pay?order=" + r.param("order") + "'</script></html>")
                        .getBytes(StandardCharsets.UTF_8)));
        // The server's own call: order=ID&status=paid|failed; a paid order uses up its coupon.
        s.route("/standin/pay", r -> {
            JSONObject order = st.orders.get(String.valueOf(r.param("order")));
            if (order == null) {
                return Reply.of(404, "no order " + r.param("order"), null);
            }
            order.put("status", r.param("status") == null ? "paid" : r.param("status"));
            if ("paid".equals(order.optString("status")) && coupons.containsKey(order.optString("coupon_id"))) {
                coupons.get(order.optString("coupon_id")).put("used", true);
            }
            return Reply.ok(order);
        });
        // The server's own call: grants uid a coupon (group pay, or followup for the result page).
        s.route("/standin/coupon", r -> {
            String id = st.nextId();
            coupons.put(id, new JSONObject().put("id", id).put("uid", r.param("uid"))
                    .put("group", r.param("group") == null ? "pay" : r.param("group"))
                    .put("name", r.param("name") == null ? "Coupon " + id : r.param("name"))
                    .put("quota", parseInt(r.param("quota"))).put("min_recharge", parseInt(r.param("min")))
                    .put("expire_time", "2099-12-31").put("icon_type", 0).put("icon_title", ""));
            return Reply.ok(coupons.get(id));
        });
    }

    /** conf.html with func=pay: the "pay" object PayConfig reads. */
    static Reply payConf(Config c) throws Exception {
        return Reply.ok(new JSONObject().put("pay", new JSONObject()
                .put("game_union", gameUnion(c))
                .put("currency_name", c.get("currency_name", "gold"))
                .put("currency_rate", c.getInt("currency_rate", 10))
                .put("pay_order_lifetime", 48)
                .put("customer_tel", c.get("customer_tel", "400-000-0000"))
                .put("customer_qq", c.get("customer_qq", "800000000"))
                .put("common_problem_url", "https://m.api.example/standin/faq")
                .put("virtual_recharge_switch", c.flag("virtual_recharge") ? 1 : 0)
                .put("virtual_recharge_url", "")
                .put("coupon_select_url", "https://m.api.example/standin/coupon-select")
                .put("cloud_pay_url", "https://pay.example/openapiv2/pay.html")));
    }

    /** ac=payconfig: the channels of Config pay_channels, those in pay_maintain under maintenance; card face values pay_card_money. */
    private static Reply payConfig(Config c) throws Exception {
        JSONObject channels = new JSONObject();
        JSONArray cardMoney = new JSONArray();
        for (String money : c.get("pay_card_money", "10,30,50,100").split(",")) {
            cardMoney.put(Integer.parseInt(money.trim()));
        }
        String listed = "," + c.get("pay_channels", "0,39,54,55,77,126,136,222,160") + ",";
        String maintained = "," + c.get("pay_maintain", "") + ",";
        for (int i = 0; i < CHANNELS.length; i++) {
            String id = CHANNELS[i][0];
            if (listed.contains("," + id + ",")) {
                channels.put(id, new JSONObject().put("rank", i + 1).put("name", CHANNELS[i][1]).put("icon", "")
                        .put("intro", "").put("maintain", maintained.contains("," + id + ",") ? 1 : 0)
                        .put("money_list", "222".equals(id) || "160".equals(id) ? cardMoney : new JSONArray()));
            }
        }
        return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 200).put("message", "success")
                .put("pay_config", channels).put("perm_num", c.getInt("pay_perm_num", 3)).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** ac=api: checks the user and the signature, then keeps a new unpaid order. */
    private static Reply createOrder(StandInServer s, Request r, Map<String, JSONObject> coupons,
                                     Map<String, JSONObject> captchas) throws Exception {
        Config c = s.config;
        JSONObject user = s.state.accounts.get(String.valueOf(r.param("uid")));
        if (user == null || !user.optString("access_token").equals(r.param("token"))) {
            return Reply.ok(new JSONObject().put("stat", "token_error").put("msg", "Please log in again"));
        }
        String uid = user.getString("uid");
        String sign = sign(gameUnion(c) + r.param("pay_type") + r.param("pay_money") + r.param("mark") + uid
                + Base64.getUrlEncoder().encodeToString(String.valueOf(r.param("uname")).getBytes(StandardCharsets.UTF_8))
                + r.param("token"));
        if (!sign.equals(r.param("sdk_sign"))) {
            return Reply.ok(new JSONObject().put("stat", "sign_error").put("msg", "Bad order signature"));
        }
        if (!c.get("pay_idcard_stat", "").isEmpty()) {
            return Reply.ok(new JSONObject().put("stat", c.get("pay_idcard_stat", "")).put("msg", "Real-name registration is needed to pay")
                    .put("data", new JSONObject().put("tips", "Register your real name to pay.").put("button_num", 1).put("button1_content", "OK")));
        }
        JSONObject limit = AntiEndpoints.payLimit(s, user, parseInt(r.param("pay_money")));
        if (limit != null) {
            return Reply.ok(limit);
        }
        JSONObject captcha = captchas.get(uid);
        if (c.flag("pay_captcha") && (captcha == null || !captcha.optBoolean("passed"))) {
            return Reply.ok(new JSONObject().put("stat", "request_unusual").put("msg", "Please enter the captcha"));
        }
        String couponId = r.param("coupon_id");
        if (couponId != null && !usable(coupons.get(couponId), uid)) {
            return Reply.ok(new JSONObject().put("stat", "coupon_error").put("msg", "The coupon can not be used"));
        }
        boolean virtual = c.flag("virtual_recharge") && whiteListed(c, uid);
        // Balance (77): paid at once from the player's balance (Config pay_balance), lowering it, when it covers the money.
        boolean balance = "77".equals(r.param("pay_type")) && !virtual;
        double left = Double.parseDouble(c.get("pay_balance", "0")) - parseInt(r.param("pay_money"));
        if (balance && left < 0) {
            return Reply.ok(new JSONObject().put("stat", "balance_error").put("msg", "The balance does not cover the order"));
        } else if (balance) {
            c.set("pay_balance", String.valueOf(left));
        }
        String id = s.state.nextId();
        s.state.orders.put(id, new JSONObject().put("order", id).put("uid", uid).put("mark", r.param("mark"))
                .put("cp_mark", r.param("cp_mark")).put("money", parseInt(r.param("pay_money")))
                .put("pay_type", r.param("pay_type")).putOpt("coupon_id", couponId)
                .put("card", r.param("kastr") != null).put("status", virtual || balance ? "paid" : "unpaid"));
        if (virtual) {
            return Reply.ok(new JSONObject().put("stat", "bz_success").put("order", id));
        }
        String type = String.valueOf(r.param("pay_type"));
        String url = "54".equals(type) ? base(r) + "/standin/wechat?order=" + id
                : "39".equals(type) ? "mqqapi://wallet/pay?order=" + id
                : "55".equals(type) ? "weixin://dl/business/?order=" + id
                : base(r) + "/standin/paypage?order=" + id;
        JSONObject reply = new JSONObject().put("stat", "success").put("order", id).put("url", url);
        if ("55".equals(type) && c.flag("pay_mp_client_jump")) {
            reply.put("is_client_jump", 1).put("client_appid", "wx0000000000000000").put("gn_appid", "gh_000000000000")
                    .put("url", "pages/pay/index?order=" + id).put("env_version", "release");
        }
        return Reply.ok(reply);
    }

    /** ac=coupon: an order the coupon pays in full, paid at once. */
    private static Reply couponOrder(StandInServer s, Request r, Map<String, JSONObject> coupons) throws Exception {
        JSONObject user = s.state.accounts.get(String.valueOf(r.param("uid")));
        JSONObject coupon = coupons.get(String.valueOf(r.param("coupon_id")));
        if (user == null || !user.optString("access_token").equals(r.param("token"))) {
            return Reply.ok(new JSONObject().put("stat", "token_error").put("msg", "Please log in again"));
        }
        if (!usable(coupon, user.getString("uid")) || coupon.optInt("quota") < parseInt(r.param("use_money"))) {
            return Reply.ok(new JSONObject().put("stat", "coupon_error").put("msg", "The coupon does not cover the order"));
        }
        String id = s.state.nextId();
        coupon.put("used", true);
        s.state.orders.put(id, new JSONObject().put("order", id).put("uid", user.getString("uid")).put("mark", r.param("mark"))
                .put("money", 0).put("pay_type", r.param("pay_type")).put("coupon_id", coupon.getString("id")).put("status", "paid"));
        return Reply.ok(new JSONObject().put("stat", "success").put("order", id));
    }

    /** The status of an order as the status checkers read it. */
    private static JSONObject status(JSONObject order) throws Exception {
        if (order == null) {
            return new JSONObject().put("stat", "error").put("msg", "No such order");
        }
        if ("failed".equals(order.optString("status"))) {
            return new JSONObject().put("stat", "error").put("msg", "Order " + order.getString("order") + " failed");
        }
        boolean paid = "paid".equals(order.optString("status"));
        return new JSONObject().put("stat", "success").put("order", order.getString("order"))
                .put("upstat", paid ? 1 : 0).put("order_stat", paid ? "1" : "0");
    }

    /** ac=captcha: a new 4-letter code for the uid, as a PNG; Config pay_captcha_code is the code drawn (random without), so a run can type it. */
    private static Reply captchaImage(Config c, Map<String, JSONObject> captchas, String uid) throws Exception {
        String code = c.get("pay_captcha_code", Integer.toString(1000 + new Random().nextInt(9000)));
        captchas.put(String.valueOf(uid), new JSONObject().put("code", code).put("passed", false));
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 25, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.raw(200, "image/png", out.toByteArray());
    }

    private static List<JSONObject> userCoupons(Map<String, JSONObject> coupons, String uid, String group) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject coupon : coupons.values()) {
            if (usable(coupon, uid) && group.equals(coupon.optString("group"))) {
                list.add(coupon);
            }
        }
        return list;
    }

    private static boolean usable(JSONObject coupon, String uid) {
        return coupon != null && uid.equals(coupon.optString("uid")) && !coupon.optBoolean("used");
    }

    private static boolean whiteListed(Config c, String uid) {
        return ("," + c.get("virtual_recharge_uids", "") + ",").contains("," + uid + ",");
    }

    private static String gameUnion(Config c) {
        return c.get("game_union", "10001");
    }

    private static String base(Request r) {
        return "http://" + r.header("host");
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The middle 16 hex digits of the MD5 of the URL-safe Base64 of text, as the SDK signs. */
    private static String sign(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(8, 24);
    }
}
