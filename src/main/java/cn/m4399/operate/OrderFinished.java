/*
 * Completed-order data built on Order. It adds the paying user, server, payable amount, payment
 * id, coupon and currency details, and conclude works out the name and amount to report. The
 * fields are protected and are filled outside this class, then read through plain accessors.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

public class OrderFinished extends Order {
    protected String userId;
    protected String userName;
    protected String serverId;
    protected int payable;
    protected String payId;

    protected boolean isCard;
    protected String couponName;
    protected int couponAmount;

    protected String cyName;
    protected int cyRate;

    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    public String userId() {
        return userId;
    }

    public String userName() {
        return userName;
    }

    public String serverId() {
        return serverId;
    }

    public int payable() {
        return payable;
    }

    public String payId() {
        return payId;
    }

    /**
     * A coupon counts as present only when couponName is non-empty; couponAmount is not checked
     * here.
     */
    public boolean hasCoupon() {
        return !TextUtils.isEmpty(couponName);
    }

    public String couponName() {
        return couponName;
    }

    public int couponAmount() {
        return couponAmount;
    }

    public String cyName() {
        return cyName;
    }

    public int cyRate() {
        return cyRate;
    }

    /**
     * Returns the commodity name (or "") and an amount scaled by cyRate. Example: supportExcess
     * on, a commodity, payable 12, money 10, cyRate 10, card coupon 5 gives diff 2 and amount
     * 2*10+5*10 = 70. The same order without a commodity gives 12*10+5*10 = 170.
     */
    public Pair<String, Integer> conclude() {
        String name = "";
        int amount = 0;

        boolean uv = hasCoupon();

        if (supportExcess) {
            // Clamped at zero, so payable below money contributes nothing instead of a negative
            // amount.
            int diff = Math.max(payable - money, 0);
            if (hasCommodity()) {
                name = commodity;
                if (uv && isCard) {
                    amount = diff * cyRate + couponAmount * cyRate;
                } else {
                    amount = diff * cyRate;
                }
            } else {
                if (uv && isCard) {
                    amount = payable * cyRate + couponAmount * cyRate;
                } else {
                    amount = payable * cyRate;
                }
            }
        } else {
            // Without excess support, a commodity order carries only its name with amount 0, and a
            // plain order converts money alone.
            if (hasCommodity()) {
                name = commodity;
            } else {
                amount = money * cyRate;
            }
        }

        return new Pair<>(name, amount);
    }

    @Override
    @NonNull
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + userId + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mServerId='" + serverId + '\'' +
                ", mIsCard=" + isCard +
                ", mPayable=" + payable +
                ", mPayId='" + payId + '\'' +
                ", mCouponName='" + couponName + '\'' +
                ", mCouponAmount=" + couponAmount +
                ", mCyName='" + cyName + '\'' +
                ", mCyRate=" + cyRate +
                ", mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                "} ";
    }
}
