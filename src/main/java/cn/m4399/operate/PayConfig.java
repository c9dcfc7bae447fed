/*
 * Holds payment settings parsed from a server reply, plus a list of pay channels that is set
 * separately. parse reads the pay object for currency, order lifetime, customer service contacts
 * and feature URLs. setChannelData later replaces the channel list and index from a
 * PayConfigModel. sortChannels reorders that list in place after giving the most recently used
 * channel rank 0, and the find methods search it by channel id.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseParser {
    public String couponSelectUrl;
    public Currency currency;
    public int orderLifetime;

    public String gameUnion;

    public boolean bzTestSwitched;
    public String bzTestUrl;
    public String cloudPayUrl;

    public String customerTel;
    public String commonProblemUrl;
    public String customerQq;

    int channelIndex;

    List<PayChannel2> channels = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // Requires the result and pay fields to exist, which lets parse read pay without a null
        // check.
        return new JsonChecker().requireExists("result",
                "pay").check(result);
    }

    @Override
    public void parse(JSONObject result) {
        int defaultQqRes = ResHelper.getStringId("m4399_ope_pay_help_qq_value");

        JSONObject pay = result.optJSONObject("pay");

        this.currency = new Currency(pay);
        // Defaults to 48 when the field is missing.
        this.orderLifetime = pay.optInt("pay_order_lifetime", 48);

        this.gameUnion = pay.optString("game_union");

        this.customerTel = pay.optString("customer_tel");
        // When customer_qq is missing, the value comes from a bundled string resource.
        this.customerQq = pay.optString("customer_qq", ResHelper.getString(defaultQqRes));
        this.commonProblemUrl = pay.optString("common_problem_url");

        // The test recharge switch is on only when the field is exactly 1.
        this.bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        this.bzTestUrl = pay.optString("virtual_recharge_url");
        this.cloudPayUrl = pay.optString("cloud_pay_url");

        this.couponSelectUrl = pay.optString("coupon_select_url");
    }

    public void setChannelData(PayConfigModel data) {
        // Keeps the model's own list reference, so later sorting also reorders data.channels.
        channels = data.channels;
        channelIndex = data.permNum;
    }

    public boolean isChannelListEmpty() {
        return channels.size() == 0;
    }

    public PayChannel2 findChannelById(String id) {
        for (PayChannel2 item : channels) {
            if (item.channelId.equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Ranks are reset on every call, so a channel that was the latest before but is not now goes
     * back to its initialRank.
     */
    public List<PayChannel2> sortChannels() {
        String code = ChannelManager.getLatestChannel((String) null);

        for (PayChannel2 item : channels) {
            // If the latest channel has id "b" and initialRank 5, it gets rank 0 while the others
            // keep their initial ranks; Collections.sort then orders the list by PayChannel2's own
            // compareTo.
            if (item.channelId.equals(code)) {
                item.rank = 0;
            } else {
                item.rank = item.initialRank;
            }
        }

        Collections.sort(channels);
        return this.channels;
    }

    public PayChannel2 findChannel(String channelId) {
        for (PayChannel2 channel : channels) {
            if (channel.channelId.equals(channelId)) {
                return channel;
            }
        }

        return null;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayConfig {\n" +
                "\tcurrency=" + currency + "\n" +
                "\torderLifetime=" + orderLifetime + "\n" +
                "\tbzTestSwitched=" + bzTestSwitched + "\n" +
                "\tbzTestUrl=" + bzTestUrl + "\n" +
                "\tchannelList=" + TextUtils.join("\n\t", channels) + "\n" +
                "\t}";
    }
}
