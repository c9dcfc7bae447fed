/*
 * A mutable recharge order. The constructor takes the two required values, and the chained
 * setters, each returning the same Order, add the optional ones.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * The game's recharge order: money in yuan and the game's own mark; commodity, passthrough and
 * support for paying more than the money are optional.
 */
public class Order {
    protected int money;
    protected String mark;
    protected String commodity;
    protected String passthrough;
    /**
     * When true, PayParams.isMoneyApplicable also accepts a card face value above money, not only
     * an equal one. For example, money 25 can be paid with a 30 card.
     */
    protected boolean supportExcess;

    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public String passthrough() {
        return passthrough;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    public boolean hasCommodity() {
        // Both null and "" count as no commodity, and Product.getName then falls back to the money
        // shown in game currency.
        return !TextUtils.isEmpty(commodity);
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', passthrough='" + passthrough + "', supportExcess=" + supportExcess + '}';
    }
}
