package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order being paid: the game's order, the channel and coupon the player picked, the order id
 * the server gave and the extra fields a channel sends (card serial and cipher).
 */
public class PayParams {
    public final Order order;
    public final Map<String, String> extras = new HashMap<>();
    private int money;
    private String mark;
    private String channelId;
    private String couponId;
    private String orderId;
    private Currency currency;
    private MarkProvider markProvider;
    private final long createAt = System.currentTimeMillis();

    private PayParams(Order order) {
        this.order = order;
        this.money = order.money();
        this.mark = order.mark();
    }

    public static PayParams of(Order order) {
        return new PayParams(order);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public PayChannel2 channel() {
        return AppContext2.getInstance().getAccountInfo().findChannel(channelId);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public Coupon getCoupon() {
        return TextUtils.isEmpty(couponId) ? null
                : AppContext2.getInstance().getChannelConfig().findCoupon(couponId);
    }

    public boolean hasCoupon() {
        return getCoupon() != null;
    }

    /**
     * The coupon covers the whole money: nothing is left to pay through a channel.
     */
    public boolean isCouponOnly() {
        Coupon coupon = getCoupon();
        return coupon != null && coupon.quota >= money;
    }

    /**
     * Money less the coupon's quota, never below 0.
     */
    public int getPayMoney() {
        Coupon coupon = getCoupon();
        return coupon == null ? money : Math.max(money - coupon.quota, 0);
    }

    /**
     * The part of the money the coupon pays.
     */
    public int getPayExtra() {
        return money - getPayMoney();
    }

    /**
     * A coupon must not ask for more money than the order has.
     */
    public boolean isCouponMoneyValid() {
        Coupon coupon = getCoupon();
        return coupon == null || coupon.minRecharge <= money;
    }

    /**
     * The result state of this order, as the recharge's result holds it.
     */
    public int getState() {
        return AppContext2.getInstance().getResult().code;
    }

    public long getCreateAt() {
        return createAt;
    }

    public boolean isReportable() {
        return !TextUtils.isEmpty(orderId);
    }

    public boolean isMarkValid() {
        return !TextUtils.isEmpty(mark);
    }

    /**
     * A card channel can only pay a face value it has, unless the order takes excess money.
     */
    public boolean isMoneyApplicable(String channelId) {
        if (!ChannelCodes.isHandyMoneyChannel(channelId)) {
            return true;
        }
        PayChannel2 channel = AppContext2.getInstance().getAccountInfo().findChannel(channelId);
        if (channel == null) {
            return false;
        }
        for (int value : channel.moneyList) {
            if (value == money || (order.supportExcess() && value > money)) {
                return true;
            }
        }
        return false;
    }

    public boolean isChannelSupported(String channelId) {
        return ChannelCodes.isKnownChannel(channelId) && isMoneyApplicable(channelId);
    }

    /**
     * The config lists the channel, it is not in maintenance and it can pay this order.
     */
    public boolean isChannelAvailable(String channelId) {
        PayChannel2 channel = AppContext2.getInstance().getAccountInfo().findChannel(channelId);
        return channel != null && !channel.inMtState && isChannelSupported(channelId);
    }

    public boolean hasMarkProvider() {
        return markProvider != null;
    }

    public MarkProvider getMarkProvider() {
        return markProvider;
    }

    public Map<String, String> getMarkParams() {
        return extras;
    }

    /**
     * A new pay of this order gets a new server order.
     */
    public void prepare() {
        orderId = null;
    }

    /**
     * Coupons do not apply to card channels.
     */
    public void refresh() {
        if (ChannelCodes.isHandyMoneyChannel(channelId)) {
            couponId = null;
        }
    }

    public void put(String key, CharSequence value) {
        extras.put(key, value.toString());
    }

    public Product getProduct() {
        return new Product();
    }

    @NonNull
    @Override
    public String toString() {
        return "PayParams{" + order + ", money=" + money + ", channel=" + channelId + ", coupon="
                + couponId + ", orderId=" + orderId + '}';
    }

    /**
     * Asks the game for the mark of this pay.
     */
    public interface MarkProvider {
        void requestMark(String mark, Map<String, String> params, ResultCallback4<String> callback);
    }

    /**
     * What is bought: the commodity, else the money's worth of game currency.
     */
    public class Product {
        public final String title;

        Product() {
            PayChannel2 channel = channel();
            title = channel == null ? "" : channel.shortName;
        }

        public String getName() {
            if (order.hasCommodity()) {
                return order.commodity();
            }
            return currency == null ? String.valueOf(money) : money * currency.rate + currency.name;
        }

        public String getSubject() {
            return getName();
        }

        public List<Integer> getMoneyList() {
            PayChannel2 channel = channel();
            return channel == null ? new ArrayList<Integer>() : channel.moneyList;
        }
    }
}
