// Stands in for the game's servers for order history and delivery (the status of a user's orders),
// the VIP notice after login or a pay, the login-time coupon popups, the claim of a coupon from the pay
// result page, the coupon selector and FAQ pages, and the pad gate's play-time reports. Orders are
// RechargeEndpoints' ("orders"), coupons its "coupons" table; the VIP level is Config pay_vip_level.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class OrderEndpoints {
    private OrderEndpoints() {
    }

    static void register(StandInServer s) {
        Config c = s.config;
        State st = s.state;
        Map<String, JSONObject> coupons = st.table("coupons");
        Map<String, JSONObject> vipRead = st.table("vip_read");
        Map<String, JSONObject> granted = st.table("login_coupons");

        // History repair and delivery: the status of the user's listed orders, 0 paid, 2 unpaid, 3 failed.
        s.route("/pay-orderStatus.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            JSONObject statuses = new JSONObject();
            for (String id : String.valueOf(r.param("orders")).split(",")) {
                JSONObject order = st.orders.get(id);
                if (order != null && user.getString("uid").equals(order.optString("uid"))) {
                    String status = order.optString("status");
                    statuses.put(id, "paid".equals(status) ? 0 : "failed".equals(status) ? 3 : 2);
                }
            }
            return Reply.ok(new JSONObject().put("orders", statuses));
        });
        // When the SDK asks for the VIP notice after a pay: Config vip_notice_cycle, delays in seconds.
        s.label("sdk_pay_vip_notice", r -> Reply.ok(new JSONObject().put("cycle", c.get("vip_notice_cycle", "3,30"))));
        // A VIP level the user has not read yet, with its benefits.
        s.route("/boxVip-notice.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            int level = c.getInt("pay_vip_level", 0);
            JSONObject read = user == null ? null : vipRead.get(user.getString("uid"));
            if (user == null || level <= (read == null ? 0 : read.optInt("level"))) {
                return Reply.of(404, "no VIP notice", null);
            }
            JSONArray content = new JSONArray();
            for (int i = 1; i <= level + 2; i++) {
                content.put(new JSONObject().put("icon", "").put("title", "Benefit " + i).put("corner_mark", i > level ? "" : "VIP" + i));
            }
            return Reply.ok(new JSONObject().put("title", "Welcome to VIP " + level)
                    .put("tips", (level + 2) + " benefits are yours").put("content", content)
                    .put("button", new JSONObject().put("name", "See my VIP").put("url", "https://m.service.example/standin/vip?level=" + level)));
        });
        s.route("/boxVip-read.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            vipRead.put(user.getString("uid"), new JSONObject().put("level", c.getInt("pay_vip_level", 0)));
            return Reply.ok(vipRead.get(user.getString("uid")));
        });
        s.route("/standin/vip", r -> page("VIP " + r.param("level"), "<p>Your VIP benefits.</p>"));
        // Login popups: a VIP user gets Config vip_coupon_count monthly coupons, every user one new coupon
        // of Config login_coupon_quota (0: none); each is granted once and shown once, then usable to pay.
        s.route("/gbcoupon-vipNew.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            int level = c.getInt("pay_vip_level", 0);
            if (user == null || level <= 0) {
                return Reply.of(404, "no VIP coupon", null);
            }
            String uid = user.getString("uid");
            boolean first = granted.putIfAbsent(uid + ":vip", new JSONObject()) == null;
            for (int i = 0; first && i < c.getInt("vip_coupon_count", 2); i++) {
                grant(st, coupons, uid, "vip", 5 * level * (i + 1), "VIP" + level + " monthly coupon");
            }
            JSONArray shown = popups(coupons, uid, "vip");
            return shown.length() == 0 ? Reply.of(404, "no VIP coupon", null) : coupons(new JSONObject().put("coupons", shown)
                    .put("config", buttons("VIP " + level + " coupons")), uid);
        });
        s.route("/gbcoupon-getNew.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return Reply.of(401, "Please log in again", null);
            }
            String uid = user.getString("uid");
            if (c.getInt("login_coupon_quota", 0) > 0 && granted.putIfAbsent(uid + ":new", new JSONObject()) == null) {
                grant(st, coupons, uid, "new", c.getInt("login_coupon_quota", 0), "New player coupon");
            }
            JSONArray shown = popups(coupons, uid, "new");
            return shown.length() == 0 ? Reply.of(404, "no new coupon", null)
                    : coupons(new JSONObject(shown.getJSONObject(0).toString()).put("type", 3).put("config", buttons("A coupon for you")), uid);
        });
        // The pay result page's claim: a follow-up coupon becomes one the user can pay with.
        s.route("/gbcoupon-detail.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            JSONObject coupon = coupons.get(String.valueOf(r.param("cid")));
            if (user == null || coupon == null || !user.getString("uid").equals(coupon.optString("uid"))
                    || !"followup".equals(coupon.optString("group"))) {
                return Reply.of(404, "The coupon can not be claimed", null);
            }
            coupon.put("group", "pay");
            return Reply.of(200, "Coupon received", coupon);
        });
        // The coupon selector: the user's coupons for the order's money; a tap hands the choice to the SDK.
        s.route("/standin/coupon-select", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            if (user == null) {
                return page("Coupons", "<script>var u=JSON.parse(opeNativeApi.user()),d=JSON.parse(opeNativeApi.sdk());"
                        + "location.href=location.pathname+'?state='+u.state+'&money='+d.money;</script>");
            }
            JSONArray usable = new JSONArray();
            StringBuilder list = new StringBuilder();
            for (JSONObject coupon : coupons.values()) {
                if (user.getString("uid").equals(coupon.optString("uid")) && "pay".equals(coupon.optString("group"))
                        && !coupon.optBoolean("used") && coupon.optInt("min_recharge") <= parseInt(r.param("money"))) {
                    list.append("<li><a href=\"#\" onclick=\"pick('").append(coupon.getString("id")).append("',")
                            .append(usable.length()).append(")\">").append(coupon.optString("name")).append(": ")
                            .append(coupon.optInt("quota")).append(" off</a></li>");
                    usable.put(coupon);
                }
            }
            return page("Coupons", "<ul>" + list + "</ul><script>var all=" + usable + ";function pick(id,pos){"
                    + "opeNativeApi.couponSelector(JSON.stringify({coupon_id:id,best_coupon_id:id,coupon_pos:pos,useAbleList:all}));}</script>");
        });
        // The pad paid-game gate: the play time the game reports every 6 s to the report_url the game box gave.
        s.route("/paid-report.html", r -> {
            Map<String, JSONObject> reports = st.table("paid_reports");
            JSONObject report = reports.computeIfAbsent(String.valueOf(r.param("uid")), k -> new JSONObject());
            report.put("package", r.param("packag")).put("seconds", report.optInt("seconds") + parseInt(r.param("duration")));
            return Reply.ok(report);
        });
        s.route("/standin/faq", r -> page("Pay FAQ", "<p>Paid but nothing arrived? Open the order history (top right) and refresh:"
                + " orders found paid are delivered.</p>"));
    }

    private static void grant(State st, Map<String, JSONObject> coupons, String uid, String popup, int quota, String name) throws Exception {
        String id = st.nextId();
        coupons.put(id, new JSONObject().put("id", id).put("uid", uid).put("group", "pay").put("popup", popup)
                .put("name", name).put("desc", "For orders of " + quota + " or more").put("quota", quota)
                .put("min_recharge", quota).put("expire_time", "2099-12-31").put("icon_type", 2).put("icon_title", popup.toUpperCase()));
    }

    /** The user's unused coupons of that popup not shown yet; they count as shown from now on. */
    private static JSONArray popups(Map<String, JSONObject> coupons, String uid, String popup) throws Exception {
        JSONArray shown = new JSONArray();
        for (JSONObject coupon : coupons.values()) {
            if (uid.equals(coupon.optString("uid")) && popup.equals(coupon.optString("popup"))
                    && !coupon.optBoolean("used") && !coupon.optBoolean("popped")) {
                shown.put(coupon.put("popped", true));
            }
        }
        return shown;
    }

    private static JSONObject buttons(String title) throws Exception {
        return new JSONObject().put("title", title).put("btn_x", new JSONObject())
                .put("btn_cancel", new JSONObject().put("name", "Later").put("func", "close"))
                .put("btn_ok", new JSONObject().put("name", "Get it").put("func", "close_get"));
    }

    /** The popup reply, with the "connects" the SDK keeps until its cmd.expire (a day). */
    private static Reply coupons(JSONObject result, String uid) throws Exception {
        return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 200).put("message", "success").put("result", result)
                .put("connects", new JSONObject().put("uid", uid).put("cmd", new JSONObject()
                        .put("expire", System.currentTimeMillis() / 1000 + 86400))).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String title, String body) {
        return Reply.raw(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
