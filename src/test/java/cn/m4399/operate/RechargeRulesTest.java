/*
 * Checks the recharge rules against the test server: the pay config fetched at init, the card
 * handler's field and length checks, PayStatusParser's mapping of status JSON to result codes, and
 * the sign PayRequest puts on a pre-order. The sign test builds the expected value by hand and
 * calls the private buildSign through reflection. After each test it waits until no network
 * request is out, so late answers to init's requests land in this test and not the next.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RechargeRulesTest extends SdkTestBase {

    /** The init's popup texts are still on their way when a test ends. */
    @After
    public void settle() throws Exception {
        awaitNoRequestOut();
    }

    // The pay config (with the config's channels) is fetched at init, before any recharge.
    @Test
    public void payConfigIsPrefetchedAtInit() {
        // Makes the server's pay config list channels 0 and 222; the await polls until the account
        // info exists and holds 222.
        server.config.set("pay_channels", "0,222");
        init("example-game");
        await(() -> AppContext2.getInstance().getAccountInfo() != null
                && AppContext2.getInstance().getAccountInfo().findChannel("222") != null);
        assertNotNull(AppContext2.getInstance().getAccountInfo().findChannel("0"));
    }

    // Card rules: both fields needed, then the serial and cipher lengths of the channel (222: 16/16).
    @Test
    public void cardOrdersFollowTheChannelsLengthRules() {
        init("example-game");
        await(() -> AppContext2.getInstance().getAccountInfo() != null
                && AppContext2.getInstance().getAccountInfo().findChannel("222") != null);
        // An order of 10 with a mark, on channel 222, whose serial and password must each have 16
        // digits.
        PayParams order = PayParams.of(new Order(10, "mark"));
        order.setChannelId("222");
        CardPayHandler card = new CardPayHandler();
        // With neither card field set the check fails with code 3.
        assertEquals(3, card.checkOrder(order).code());
        order.extras.put("kastr", "123456789012345");
        order.extras.put("kapwd", "1234567890123456");
        // A 15-digit serial with a 16-digit password fails with a message that names both lengths.
        AlResult<Void> shortSerial = card.checkOrder(order);
        assertEquals("Game Card: the serial has 16 digits and the password 16", shortSerial.message());
        order.extras.put("kastr", "1234567890123456");
        // At 16 and 16 digits the check passes with code 0.
        assertEquals(0, card.checkOrder(order).code());
    }

    // Status rules per channel: paid → 0, unpaid → 3, a server error → 3 with its message.
    @Test
    public void payStatusMapsToResultCodes() throws Exception {
        JSONObject paid = new JSONObject("{\"stat\":\"success\",\"upstat\":1,\"order_stat\":\"1\"}");
        JSONObject unpaid = new JSONObject("{\"stat\":\"success\",\"upstat\":0,\"order_stat\":\"0\"}");
        JSONObject error = new JSONObject("{\"stat\":\"error\",\"msg\":\"Order 1 failed\"}");
        // The paid and error cases must give the same codes on all four channels; unpaid is
        // checked only for 126, 222 and an unknown channel, each giving 3.
        for (String channel : new String[]{"0", "54", "126", "222"}) {
            assertEquals(0, PayStatusParser.parseStatus(channel).parse(paid).code());
            assertEquals(3, PayStatusParser.parseStatus(channel).parse(error).code());
        }
        assertEquals(3, PayStatusParser.parseStatus("126").parse(unpaid).code());
        assertEquals(3, PayStatusParser.parseStatus("222").parse(unpaid).code());
        assertEquals(3, PayStatusParser.parseStatus("unknown").parse(unpaid).code());
        // On an error the server's msg becomes the result message.
        assertEquals("Order 1 failed", PayStatusParser.parseStatus("0").parse(error).message());
    }

    // The order sign: middle 16 hex digits of the MD5 of the URL-safe Base64 of union, 77, money, mark, uid, encoded name, token.
    @Test
    public void preOrderSignIsTheMiddleOfTheMd5() throws Exception {
        init("example-game");
        UserModel user = new UserModel();
        user.uid = "10001";
        user.name = "Player One/é";
        user.accessToken = "at10001";
        // buildSign is private, so it is looked up and opened through reflection.
        Method sign = PayRequest.class.getDeclaredMethod("buildSign", UserModel.class, Order.class, String.class);
        sign.setAccessible(true);
        // The text joins the third argument 10001, the fixed 77, the money 6, the mark, the uid,
        // the URL-encoded name and the token; URLEncoder turns the space into + and escapes the
        // slash and é.
        String text = "10001" + "77" + 6 + "mark" + "10001" + URLEncoder.encode("Player One/é", "UTF-8") + "at10001";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // Padding to 32 hex digits keeps the digest's leading zeros, so substring(8, 24) is always
        // its middle 16 digits.
        String hex = String.format("%032x", new BigInteger(1, md5));
        assertEquals(hex.substring(8, 24), sign.invoke(new PayRequest(), user, new Order(6, "mark"), "10001"));
    }
}
