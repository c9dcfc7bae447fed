// Part of the stand-in for the game's servers: the APK downloads and upgrade patches (game upgrade, game box, action
// downloads), the comment prompt, the game protocol, the quit dialog, the operation actions
// (enter-index and the sdk_enter_default fallback label) and the cloud-game coupon page.
package standin.server;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class ServicesUiEndpoints {
    static final String BOX_PACKAGE = "com.m4399.gamecenter";
    static final String DOWNLOAD_BASE = "https://m.sdkapi.example/download/";
    static final String PAGE_URL = "https://m.sdk.example/openapiv2/action-page.html";
    static final String[] QUIT_ITEMS = {"Game forum", "Gifts", "Coupons", "Strategy", "Activities"};

    /**
     * conf.html's part for these services: the game box (its download and pages), the comment
     * prompt (Config comment=0 turns it off), the coupon page and the upgrade reports.
     */
    static JSONObject conf(Config c, JSONObject conf) throws Exception {
        JSONObject game = conf.optJSONObject("game");
        if (game != null) {
            game.put("game_id", c.getInt("game_id", 1001));
        }
        return conf.put("game_center", new JSONObject().put("download_url", DOWNLOAD_BASE + BOX_PACKAGE + ".apk")
                        .put("box_url", PAGE_URL + "?title=box").put("url", PAGE_URL + "?title=box-home")
                        .put("box_login_url", PAGE_URL + "?title=box-login").put("box_switch_url", PAGE_URL + "?title=box-switch")
                        .put("default_key", "sdk_default").put("forum_key", "sdk_forum").put("gift_key", "sdk_gift")
                        .put("game_detail_key", "sdk_game_detail").put("strategy_key", "sdk_strategy")
                        .put("coupon_key", "sdk_coupon").put("launch_key", "sdk_launch").put("publish_key", "sdk_publish"))
                .put("game_box", new JSONObject().put("enabled", !"0".equals(c.get("game_box", "1")))
                        .put("box_id", c.get("box_id", "11")).put("forum_id", c.get("forum_id", "22"))
                        .put("circle_id", c.get("circle_id", "33")).put("gift_id", "com.m4399.gamecenter.action.GIFT"))
                .put("comment", new JSONObject().put("enabled", !"0".equals(c.get("comment", "1"))))
                .put("coupon_page", new JSONObject().put("url", "https://m.sdk.example/openapiv2/couponPage.html"))
                .put("update_report", new JSONObject().put("enabled", c.flag("update_report")));
    }

    /** A small APK-shaped zip named after its file; the same name always gives the same bytes. */
    static byte[] apk(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("<manifest package=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * A bsdiff-4 patch from old to new in the simplest valid form: one control triple, the diff
     * (new - old) over the common length and the rest of new as extra; each block bzip2.
     */
    static byte[] bsdiff(byte[] old, byte[] neu) throws Exception {
        int common = Math.min(old.length, neu.length);
        byte[] diff = new byte[common];
        for (int i = 0; i < common; i++) {
            diff[i] = (byte) (neu[i] - old[i]);
        }
        byte[] ctrl = bz2(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(common).putLong(neu.length - common).putLong(0).array());
        byte[] diffBlock = bz2(diff);
        byte[] extra = bz2(Arrays.copyOfRange(neu, common, neu.length));
        return ByteBuffer.allocate(32 + ctrl.length + diffBlock.length + extra.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("BSDIFF40".getBytes(StandardCharsets.US_ASCII)).putLong(ctrl.length).putLong(diffBlock.length)
                .putLong(neu.length).put(ctrl).put(diffBlock).put(extra).array();
    }

    private static byte[] bz2(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    static void register(StandInServer s) {
        Config c = s.config;
        Map<String, JSONObject> comments = s.state.table("comments");
        Map<String, JSONObject> agreements = s.state.table("protocol_agreements");

        // Any .../NAME.apk: the APK of that name.
        s.route(".apk", r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".apk", "");
            return Reply.raw(200, "application/vnd.android.package-archive", apk(name));
        });
        // .../PKG-FROM-TO.apk.patch: the patch from the APK PKG-FROM to PKG-TO.
        s.route(".apk.patch", r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".apk.patch", "");
            int to = name.lastIndexOf('-'), from = name.lastIndexOf('-', to - 1);
            return Reply.raw(200, "application/octet-stream", bsdiff(apk(name.substring(0, to)),
                    apk(name.substring(0, from) + name.substring(to))));
        });
        // Any .../NAME.png: a plain picture (e.g. the share sheet's).
        s.route(".png", r -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", out);
            return Reply.raw(200, "image/png", out.toByteArray());
        });
        // The server's own call: the game box reports that uid commented on the game.
        s.route("/standin/comment", r -> {
            comments.put(r.param("uid"), new JSONObject().put("uid", r.param("uid")));
            return Reply.ok(new JSONObject().put("uid", r.param("uid")));
        });
        // comment-check: "result" true once the player has commented (no prompt needed).
        s.route("/comment-check.html", r -> {
            JSONObject user = StartEndpoints.user(s, r.param("state"));
            boolean commented = user != null && comments.containsKey(user.optString("uid"));
            return Reply.raw(200, Reply.JSON, new JSONObject().put("code", 200).put("result", commented)
                    .put("message", commented ? "You have commented on this game, thanks!" : "Not commented yet")
                    .toString().getBytes(StandardCharsets.UTF_8));
        });
        // comment: type 1 (manual) or 2 (after playing a while: "cycle" seconds, Config comment_cycle).
        s.route("/comment.html", r -> {
            if (StartEndpoints.user(s, r.param("state")) == null) {
                return Reply.of(606, "not logged in", null);
            }
            JSONObject prompt = new JSONObject()
                    .put("content", c.get("comment_content", "Enjoying the game? Tell other players what you think."))
                    .put("times", c.getInt("comment_times", 2)).put("total_times", c.getInt("comment_total_times", 3))
                    .put("cycle", "1".equals(r.param("type")) ? 0 : c.getInt("comment_cycle", 5))
                    .put("btn_x", new JSONObject())
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "Comment now").put("func", "comment"))
                            .put(new JSONObject().put("name", "Don't ask again").put("func", "never"))
                            .put(new JSONObject().put("name", "Later").put("func", "later")));
            return Reply.ok(new JSONObject().put("1".equals(r.param("type")) ? "manual" : "auto", prompt)
                    .put("comment", new JSONObject().put("not_comment", "No comment found yet")
                            .put("comment_success", "Thanks for your comment!")));
        });
        // gameProtocol-index: 160001 once the device's agreed version is the current one
        // (Config game_protocol_version).
        s.route("/gameProtocol-index.html", r -> {
            int current = c.getInt("game_protocol_version", 1);
            int agreed = Integer.parseInt(r.param("version") == null ? "0" : r.param("version"));
            if (agreed >= current) {
                return Reply.of(160001, "protocol already agreed", null);
            }
            return Reply.ok(new JSONObject().put("title", "Game user agreement v" + current)
                    .put("content", "Please read and agree to the game's user agreement (version " + current + ") before playing.")
                    .put("agree", "Agree").put("disagree", "Disagree")
                    .put("exit_tip", "You must agree to the agreement to play.")
                    .put("review", "Read again").put("exit", "Quit game").put("version", current));
        });
        s.route("/gameProtocol-agree.html", r -> {
            agreements.put(s.state.nextId(), new JSONObject().put("uid", r.param("uid")).put("version", r.param("version")));
            return Reply.ok(new JSONObject().put("version", r.param("version")));
        });
        // exit-index: Config quit_items (0..5) items, each an action; quit_kill makes quit end the
        // process, quit_box makes "stay" open the game box.
        s.route("/exit-index.html", r -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < Math.min(c.getInt("quit_items", 5), QUIT_ITEMS.length); i++) {
                list.put(action("quit_" + (i + 1), i == 2 ? "box" : "inner_link", QUIT_ITEMS[i])
                        .put("type", i + 1).put("title", QUIT_ITEMS[i]).put("desc", "More " + QUIT_ITEMS[i].toLowerCase()));
            }
            return Reply.ok(new JSONObject().put("title", "Leaving already?").put("empty_title", "Quit the game?")
                    .put("isEmpty", list.length() == 0 ? 1 : 0).put("list", list)
                    .put("left_button", new JSONObject().put("name", "Quit").put("func", c.flag("quit_kill") ? "kill_process" : ""))
                    .put("right_button", action("quit_stay", "box", "Game box")
                            .put("name", "Keep playing").put("func", c.flag("quit_box") ? "4399game" : "")));
        });
        // enter-index: the action of a key; a key that is an action type gives that type, any other
        // key the type in Config action_type (inner_link when unset).
        s.route("/enter-index.html", r -> {
            String key = r.param("key") == null ? "" : r.param("key");
            boolean isType = Arrays.asList("inner_link", "outer_link", "download", "app", "box", "toast", "popup").contains(key);
            return Reply.ok(action(key, isType ? key : c.get("action_type", "inner_link"), key));
        });
        // label-index sdk_enter_default: where an action download goes without its own args.
        s.label("sdk_enter_default", r -> Reply.ok(new JSONObject().put("fallback_args", new JSONObject()
                .put("url", DOWNLOAD_BASE + BOX_PACKAGE + ".apk").put("package", BOX_PACKAGE)
                .put("title", "Game box").put("prompt", "Download the game box?")
                .put("positive_text", "Download").put("negative_text", "Cancel")
                .put("intent_external_trace", "sdk-enter-default"))));
        // The page an inner_link action or a box fallback opens.
        s.route("/action-page.html", r -> html("<h3>" + r.param("title") + "</h3>"));
        // The cloud-game coupon page: the player from the page's bridge, and a coupon action.
        s.route("/couponPage.html", r -> html("<h3>Coupons</h3><p id='user'></p>"
                + "<button onclick='opeNativeApi.performAction(JSON.stringify(" + action("coupon", "inner_link", "Coupons") + "))'>Use</button>"
                + "<script>var u = JSON.parse(opeNativeApi.user()); document.getElementById('user').innerText = u.nick || u.uid;</script>"));
    }

    /** An action of the given type (inner_link, outer_link, download, app, box, toast, popup). */
    static JSONObject action(String key, String type, String title) throws Exception {
        String page = PAGE_URL + "?title=" + URLEncoder.encode(title, "UTF-8");
        JSONObject args = new JSONObject().put("title", title).put("url", page)
                .put("orientation", "portrait").put("prompt", title + ": go on?")
                .put("positive_text", "OK").put("negative_text", "Cancel")
                .put("intent_external_trace", "sdk-" + key).put("location", key);
        if ("download".equals(type)) {
            args.put("url", DOWNLOAD_BASE + "com.example." + key + ".apk").put("package", "com.example." + key);
        } else if ("app".equals(type) || "box".equals(type)) {
            args.put("action", "app".equals(type) ? "android.intent.action.VIEW" : "com.m4399.gamecenter.action.ROUTER")
                    .put("package", "app".equals(type) ? "com.example.other" : BOX_PACKAGE)
                    .put("min_box_version", "7.0.0.0").put("extra", new JSONObject().put("intent_external_trace", key));
        }
        return new JSONObject().put("key", key).put("action_type", type).put("action_args", args)
                .put("fallback_type", "inner_link").put("fallback_args", new JSONObject()
                        .put("title", title).put("url", page + "-fallback").put("intent_external_trace", "sdk-" + key));
    }

    private static Reply html(String body) {
        return Reply.raw(200, "text/html; charset=utf-8",
                ("<html><head><meta charset='utf-8'></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
