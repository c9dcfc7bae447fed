package cn.m4399.operate.recharge.order.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's orders, kept in SQLite for the order history: an order is added when the server
 * creates it, marked delivered when its pay ends, and reopened when the recharge ends unpaid.
 * Orders older than the lifetime are dropped.
 */
public class OrderHistoryStore {
    static final String STATUS_URL = "https://m.api.example/openapiv2/pay-orderStatus.html";
    private static final String DB_NAME = "m4399_ope_pay_history.db";
    private static final String TABLE = "pay_orders";
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;

    private final String uid;
    private final long lifetimeMillis;
    private final SQLiteDatabase db;

    public OrderHistoryStore(String uid, int lifetimeHours) {
        this.uid = uid;
        this.lifetimeMillis = lifetimeHours * MILLIS_PER_HOUR;
        db = AppContext.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // Columns in the order of OrderDbModel.toValues, then the delivery state.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (userId TEXT, userName TEXT, serverId TEXT,"
                + " gameName TEXT, gameUnion TEXT, money INTEGER, commodity TEXT, mark TEXT, passThrough TEXT,"
                + " supportExcess INTEGER, channelId TEXT, payable INTEGER, payId TEXT PRIMARY KEY,"
                + " couponId TEXT, couponName TEXT, couponAmount INTEGER, createAt TEXT, status INTEGER,"
                + " deliverState INTEGER DEFAULT 0)");
        db.execSQL("DELETE FROM " + TABLE + " WHERE userId = ? AND CAST(createAt AS INTEGER) < ?",
                new Object[]{uid, System.currentTimeMillis() - lifetimeMillis});
    }

    public synchronized void addOrder(PayParams order) {
        db.execSQL("INSERT OR REPLACE INTO " + TABLE + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                OrderDbModel.fromPayOrder(order).toValues());
    }

    /**
     * The pay of the order ended: its state is kept and it leaves the undelivered orders.
     */
    public synchronized void markAsDelivered(PayParams order) {
        db.execSQL("UPDATE " + TABLE + " SET status = ?, deliverState = 1 WHERE payId = ?",
                new Object[]{order.getState(), order.getOrderId()});
    }

    public synchronized void deleteOrder(String payId) {
        db.execSQL("DELETE FROM " + TABLE + " WHERE payId = ?", new Object[]{payId});
    }

    /**
     * The recharge ended unpaid: the order is undelivered again, processing while it has a status
     * URL to ask, else failed.
     */
    public synchronized void updateOrderStatus(String payId, int payable, String statusUrl) {
        db.execSQL("UPDATE " + TABLE + " SET payable = ?, status = ?, deliverState = 0 WHERE payId = ?",
                new Object[]{payable, TextUtils.isEmpty(statusUrl) ? 3 : 2, payId});
    }

    /**
     * The user's undelivered orders within the lifetime, the newest first.
     */
    public synchronized OrderDbModel[] getDeliveringOrders() {
        List<OrderDbModel> orders = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE + " WHERE userId = ? AND deliverState = 0"
                        + " AND CAST(createAt AS INTEGER) >= ? ORDER BY CAST(createAt AS INTEGER) DESC",
                new String[]{uid, String.valueOf(System.currentTimeMillis() - lifetimeMillis)});
        while (c.moveToNext()) {
            orders.add(OrderDbModel.fromCursor(c));
        }
        c.close();
        return orders.toArray(new OrderDbModel[0]);
    }

    /**
     * Asks the server for the status of the undelivered orders and keeps it; a paid order is
     * delivered. The callback gets the number of orders found paid.
     */
    public void repairAbnormalOrders(final RepairCallback callback) {
        final OrderDbModel[] orders = getDeliveringOrders();
        if (orders.length == 0) {
            callback.onRepaired(0);
            return;
        }
        queryStatus(orders, new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                int repaired = 0;
                JSONObject statuses = result.success() ? result.data().getJson().optJSONObject("orders") : null;
                for (OrderDbModel order : orders) {
                    if (statuses != null && statuses.has(order.payId)) {
                        int status = statuses.optInt(order.payId);
                        synchronized (OrderHistoryStore.this) {
                            db.execSQL("UPDATE " + TABLE + " SET status = ?, deliverState = ? WHERE payId = ?",
                                    new Object[]{status, status == 0 ? 1 : 0, order.payId});
                        }
                        repaired += status == 0 ? 1 : 0;
                    }
                }
                callback.onRepaired(repaired);
            }
        });
    }

    /**
     * The server's status of the orders, as result "orders": pay id to status code (0 paid, 2
     * processing, 3 failed).
     */
    static void queryStatus(OrderDbModel[] orders, ResultCallback4<ApiResponse> callback) {
        StringBuilder ids = new StringBuilder();
        for (OrderDbModel order : orders) {
            ids.append(ids.length() == 0 ? "" : ",").append(order.payId);
        }
        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("orders", ids.toString());
        HttpRequestBuilder.post().setUrl(STATUS_URL).addBodyParams(params).executeAsync(ApiResponse.class, callback);
    }

    public interface RepairCallback {
        void onRepaired(int repaired);
    }
}
