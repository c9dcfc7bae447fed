/*
 * Reads the pay-center response. Each entry of the "pay_config" object whose key is a known
 * channel code and whose value is an object becomes a PayChannel2, and the list is then sorted by
 * ascending rank. permNum comes from "perm_num", or 3 when that key is absent. parse appends to
 * channels without clearing it.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Pay channel to be presented in the pay center.
 */
public class PayConfigModel implements ResponseParser {
    private static final int DEFAULT_PERM_NUM = 3;

    final List<PayChannel2> channels = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return code == 200 && data.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject wrap) {
        JSONObject payConfig;
        if ((payConfig = wrap.optJSONObject("pay_config")) != null) {
            Iterator<String> it = payConfig.keys();
            String channelKey;
            while (it.hasNext()) {
                JSONObject channelObj = payConfig.optJSONObject((channelKey = it.next()));
                if (ChannelCodes.isKnownChannel(channelKey) && channelObj != null) {
                    channels.add(new PayChannel2(channelKey, channelObj));
                }
            }

            // Set order by `rank`
            Collections.sort(channels, new Comparator<PayChannel2>() {
                @Override
                public int compare(PayChannel2 l, PayChannel2 r) {
                    // Subtraction gives ascending order: ranks 5 and 2 give 3, so the rank-2
                    // channel comes first. Collections.sort is stable, so equal ranks keep key
                    // iteration order.
                    return l.rank - r.rank;
                }
            });
        }
        permNum = wrap.optInt("perm_num", DEFAULT_PERM_NUM);
    }
}
