// Part of the stand-in for the game's servers: the screen-recording endpoints (the video tips label and
// the ffmpeg library query). The stand-in holds no ffmpeg library and no private key matching the one
// the SDK checks with: it signs the library's md5 with a key of its own, so the SDK's check fails.
package standin.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

final class VideoEndpoints {
    static void register(StandInServer s) {
        Config c = s.config;
        // The tips the recorder shows: Config video_edit_tips, video_share_tips, video_share_time (seconds).
        s.label("sdk_msg_screencap", r -> Reply.ok(new JSONObject()
                .put("video_edit_tips", c.get("video_edit_tips", "Drag the two sliders to keep the part you want."))
                .put("video_share_tips", c.get("video_share_tips", "Videos shorter than "
                        + c.getInt("video_share_time", 5) + " s can't be published."))
                .put("video_share_time", c.getInt("video_share_time", 5))));
        // abiLoad-get: the ffmpeg library for the ABI in "type". Config ffmpeg_md5 / ffmpeg_url describe
        // the library on offer; by default it is the one the SDK already has (its md5), so no upgrade.
        s.route("/abiLoad-get.html", r -> {
            if (r.param("gamekey") == null || r.param("gamekey").isEmpty()) {
                return Reply.of(401, "game key missing", null);
            }
            // FfmpegLoader's ABI codes: 1 armeabi, 2 armeabi-v7a, 3 arm64-v8a, 4 x86.
            if (r.param("type") == null || !r.param("type").matches("[1-4]")) {
                return Reply.of(400, "no library for abi type " + r.param("type"), null);
            }
            String had = r.param("md5") == null ? "" : r.param("md5");
            String md5 = c.get("ffmpeg_md5", had);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
            return Reply.ok(new JSONObject()
                    .put("md5", md5)
                    .put("url", c.get("ffmpeg_url", ""))
                    .put("isUpgrade", md5.equals(had) ? 0 : 1)
                    .put("time", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("sign", Base64.getEncoder().encodeToString(rsa.doFinal(md5.getBytes(StandardCharsets.UTF_8)))));
        });
    }
}
