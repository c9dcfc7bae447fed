package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A pay coupon from the coupon list: quota yuan off an order of at least minRecharge yuan.
 */
public class Coupon {
    public String couponId;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public int iconType;
    public String iconTitle;

    public void parseJson(JSONObject json) {
        couponId = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    /**
     * The coupon went into the order of this mark: it is no longer offered.
     */
    public void use(String mark, int payMoney, int payExtra) {
        Logger2.debugFormat("coupon %s used by %s: pay %d, extra %d", couponId, mark, payMoney, payExtra);
        AppContext2.getInstance().getChannelConfig().couponData.usable.remove(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{id='" + couponId + "', quota=" + quota + ", minRecharge=" + minRecharge + '}';
    }
}
