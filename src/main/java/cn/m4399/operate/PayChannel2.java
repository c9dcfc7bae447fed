/*
 * Wraps one channel entry of the pay config JSON, and channels sort by rank in ascending order.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One pay channel of the pay config, as the server lists it under its channel id.
 */
public class PayChannel2 implements Comparable<PayChannel2> {
    public final String channelId;
    public int rank;
    public final int initialRank;
    public final String shortName;
    public final String iconUrl;
    public final String introduction;
    public final boolean inMtState;
    /* Face values a card of this channel comes in. */
    public final List<Integer> moneyList = new ArrayList<>();

    public PayChannel2(String channelId, JSONObject json) {
        this.channelId = channelId;
        // A missing rank defaults to 99, which puts the channel after any channel ranked lower.
        // rank stays writable, while initialRank keeps the value the server sent.
        initialRank = rank = json.optInt("rank", 99);
        shortName = json.optString("name");
        iconUrl = json.optString("icon");
        introduction = json.optString("intro");
        // Only a maintain value of exactly 1 marks maintenance; a missing field or any other
        // number does not.
        inMtState = json.optInt("maintain", 0) == 1;
        JSONArray money = json.optJSONArray("money_list");
        if (money != null) {
            for (int i = 0; i < money.length(); i++) {
                // optInt turns an entry that is not a number into 0.
                moneyList.add(money.optInt(i));
            }
        }
    }

    @Override
    public int compareTo(@NonNull PayChannel2 o) {
        // The lower rank sorts first: rank 3 against rank 99 gives -96.
        return rank - o.rank;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel2{id='" + channelId + "', rank=" + rank + ", name='" + shortName
                + "', inMtState=" + inMtState + '}';
    }
}
