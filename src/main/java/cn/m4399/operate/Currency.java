package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The game currency from the "pay" object: its name and how many units one yuan buys.
 */
public class Currency {
    public final String name;
    public final int rate;

    public Currency(JSONObject pay) {
        name = pay.optString("currency_name");
        rate = pay.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "Currency{name='" + name + "', rate=" + rate + '}';
    }
}
