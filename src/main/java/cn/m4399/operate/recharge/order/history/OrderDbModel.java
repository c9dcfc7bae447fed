/*
 * Local record of one pay order. fromPayOrder captures an order together with the current user,
 * game and account info, fromCursor rebuilds a record from a database row, toValues flattens it
 * for an insert, and toFinished turns it into an OrderFinished. A slice counter kept only in
 * memory is advanced by addSlice and read by isSliceDue and isOverLimit.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;
import android.support.annotation.NonNull;

import cn.m4399.operate.ChannelCodes;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.Currency;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

public final class OrderDbModel {
    /**
     * Width of each band of slice counts used by isSliceDue; MAX_SLICES is the count above which
     * isOverLimit turns true.
     */
    private static final int SLICE_SIZE = 5;
    private static final int MAX_SLICES = 100;

    // -- application fields
    public String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    int money;
    public String mark;
    public String commodity;
    String passThrough;
    int supportExcess;

    // -- pay fields
    public String channelId;
    // 实付款
    public int payable;
    public String payId;
    String couponId;
    String couponName;
    int couponAmount;
    String createAt;
    public int status;
    /**
     * Not read by fromCursor or written by toValues, so a record loaded from the database starts
     * at 0.
     */
    private int slices;

    // -- db fields
    int deliverState;

    /**
     * User, game and account values are read at call time. Without a coupon, the coupon fields get
     * "" and 0 instead of null, supportExcess is stored as 1 or 0, and createAt is stored as text.
     */
    static OrderDbModel fromPayOrder(PayParams order) {
        OrderDbModel order4Db = new OrderDbModel();
        UserModel user = SdkFacade.getInstance().getUser();
        order4Db.userId = user.uid;
        order4Db.userName = user.name;
        order4Db.serverId = user.server;
        order4Db.gameName = SdkFacade.getInstance().getCachedData().game.name;
        order4Db.gameUnion = AppContext2.getInstance().getAccountInfo().gameUnion;
        order4Db.money = order.order.money();
        order4Db.mark = order.getMark();
        order4Db.commodity = order.order.commodity();
        order4Db.passThrough = order.order.passthrough();
        order4Db.supportExcess = order.order.supportExcess() ? 1 : 0;
        order4Db.channelId = order.getChannelId();
        order4Db.payable = order.getPayMoney();
        order4Db.payId = order.getOrderId();
        if (order.hasCoupon()) {
            Coupon coupon = order.getCoupon();
            order4Db.couponId = coupon.couponId;
            order4Db.couponName = coupon.name;
            order4Db.couponAmount = coupon.quota;
        } else {
            order4Db.couponId = "";
            order4Db.couponName = "";
            order4Db.couponAmount = 0;
        }
        order4Db.createAt = String.valueOf(order.getCreateAt());
        order4Db.status = order.getState();

        return order4Db;
    }

    /**
     * Every listed column must exist in the query: getColumnIndex returns -1 for a missing column,
     * and reading index -1 fails.
     */
    static OrderDbModel fromCursor(Cursor c) {
        OrderDbModel order = new OrderDbModel();
        order.userId = c.getString(c.getColumnIndex("userId"));
        order.userName = c.getString(c.getColumnIndex("userName"));
        order.serverId = c.getString(c.getColumnIndex("serverId"));
        order.gameName = c.getString(c.getColumnIndex("gameName"));
        order.gameUnion = c.getString(c.getColumnIndex("gameUnion"));
        order.money = c.getInt(c.getColumnIndex("money"));
        order.mark = c.getString(c.getColumnIndex("mark"));
        order.commodity = c.getString(c.getColumnIndex("commodity"));
        order.passThrough = c.getString(c.getColumnIndex("passThrough"));
        order.supportExcess = c.getInt(c.getColumnIndex("supportExcess"));
        order.channelId = c.getString(c.getColumnIndex("channelId"));
        order.payable = c.getInt(c.getColumnIndex("payable"));
        order.payId = c.getString(c.getColumnIndex("payId"));
        order.couponId = c.getString(c.getColumnIndex("couponId"));
        order.couponName = c.getString(c.getColumnIndex("couponName"));
        order.couponAmount = c.getInt(c.getColumnIndex("couponAmount"));
        order.createAt = c.getString(c.getColumnIndex("createAt"));
        order.status = c.getInt(c.getColumnIndex("status"));
        order.deliverState = c.getInt(c.getColumnIndex("deliverState"));

        return order;
    }

    /**
     * Becomes true from the 101st addSlice onward.
     */
    boolean isOverLimit() {
        return slices > MAX_SLICES;
    }

    void addSlice() {
        slices += 1;
    }

    /**
     * r is the band slices/5. Counts 0 to 4 are always due; 5 to 9 are due when even (6, 8); 10 to
     * 14 are due every 2nd count (10, 12, 14); 15 to 19 every 3rd (15, 18); 20 to 24 every 4th
     * (20, 24). Due counts thin out as the count grows.
     */
    boolean isSliceDue() {
        int r = slices / SLICE_SIZE;
        if (r == 0) {
            return true;
        }
        if (r == 1) {
            return slices % (r + 1) == 0;
        }
        return slices % r == 0;
    }

    synchronized int getSlices() {
        return slices;
    }

    /**
     * Values for inserting this object into DB related.
     *
     * @return An array related to the inserting SQL.
     */
    Object[] toValues() {
        // The order must match the insert statement's columns: 18 values with no deliverState, and
        // commodity placed before mark, unlike the field order.
        Object[] values = new Object[18];

        int c = 0;
        values[c++] = userId;
        values[c++] = userName;
        values[c++] = serverId;
        values[c++] = gameName;
        values[c++] = gameUnion;

        values[c++] = money;
        values[c++] = commodity;
        values[c++] = mark;
        values[c++] = passThrough;
        values[c++] = supportExcess;

        values[c++] = channelId;
        values[c++] = payable;
        values[c++] = payId;

        values[c++] = couponId;
        values[c++] = couponName;
        values[c++] = couponAmount;

        values[c++] = createAt;
        values[c++] = status;

        return values;
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderDbModel{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", gameUnion='" + gameUnion + '\'' +
                ", money=" + money +
                ", mark='" + mark + '\'' +
                ", commodity='" + commodity + '\'' +
                ", passThrough='" + passThrough + '\'' +
                ", supportExcess=" + supportExcess +
                ", channelId='" + channelId + '\'' +
                ", payable=" + payable +
                ", payId='" + payId + '\'' +
                ", couponId='" + couponId + '\'' +
                ", couponName='" + couponName + '\'' +
                ", couponAmount=" + couponAmount +
                ", createAt='" + createAt + '\'' +
                ", status=" + status +
                ", slices=" + slices +
                '}';
    }

    /**
     * The result also gets currency data from the current account info.
     */
    public OrderFinished toFinished() {
        return DbOrderFinished.fromRecord(this);
    }

    private static class DbOrderFinished extends OrderFinished {
        public DbOrderFinished(int money, String mark) {
            super(money, mark);
        }

        /**
         * isCard is derived from the channel id. Currency name and rate come from the current
         * account info, not from the stored record.
         */
        static DbOrderFinished fromRecord(OrderDbModel record) {
            DbOrderFinished finished = new DbOrderFinished(record.money, record.mark);

            finished.userId = record.userId;
            finished.userName = record.userName;
            finished.serverId = record.serverId;
            finished.isCard = ChannelCodes.isHandyMoneyChannel(record.channelId);
            finished.payable = record.payable;
            finished.payId = record.payId;
            finished.couponName = record.couponName;
            finished.couponAmount = record.couponAmount;
            finished.commodity = record.commodity;

            Currency currency = AppContext2.getInstance().getAccountInfo().currency;
            finished.cyName = currency.name;
            finished.cyRate = currency.rate;

            return finished;
        }
    }
}
