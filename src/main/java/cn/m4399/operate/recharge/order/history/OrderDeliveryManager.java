/*
 * Holds a list of orders and a polling flag that the tick and the query callback share.
 * startPolling posts a tick every three seconds on the main-thread handler, and stop ends that
 * loop. On each tick, orders over their limit are removed, due orders are asked about in one
 * status query, and any order reported paid goes to the listener.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.MainThreadHandler;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Polls the server for the orders handed over after a pay, and gives each one found paid to the
 * game's delivering listener; it is dropped once the listener takes it, or when its slices run out.
 */
public class OrderDeliveryManager {
    private static final long TICK_MILLIS = 3000;

    private final SingleGame.OnDeliveringGoodsListener listener;
    private final List<OrderDbModel> orders = new ArrayList<>();
    private boolean polling;
    /**
     * Each run posts itself again, so a single startPolling keeps the loop going until stop clears
     * the flag.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            pollDueOrders();
            if (polling) {
                MainThreadHandler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public OrderDeliveryManager(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
    }

    public void startPolling() {
        polling = true;
        MainThreadHandler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop() {
        polling = false;
        // Clearing the flag alone would still let one tick run that is already posted, so that
        // tick is cancelled as well.
        MainThreadHandler.cancel(tick);
    }

    public void addOrder(PayParams order) {
        orders.add(OrderDbModel.fromPayOrder(order));
    }

    private void pollDueOrders() {
        List<OrderDbModel> due = new ArrayList<>();
        // The loop walks a copy, so orders can be removed from the live list inside it without a
        // ConcurrentModificationException.
        for (OrderDbModel order : new ArrayList<>(orders)) {
            if (order.isOverLimit()) {
                orders.remove(order);
            } else if (order.isSliceDue()) {
                due.add(order);
            }
            // addSlice runs for every order seen, including one just removed as over its limit.
            order.addSlice();
        }
        if (!due.isEmpty()) {
            final OrderDbModel[] asked = due.toArray(new OrderDbModel[0]);
            OrderHistoryStore.queryStatus(asked, new ResultCallback4<ApiResponse>() {
                @Override
                public void onResult(AlResult<ApiResponse> result) {
                    // A failed query leaves statuses null, so nothing is removed and the orders
                    // are asked about again on a later due slice.
                    JSONObject statuses = result.success() ? result.data().getJson().optJSONObject("orders") : null;
                    for (OrderDbModel order : asked) {
                        // The default of -1 means an id missing from the reply never counts as
                        // paid (0). The polling check stops any delivery after stop. The contains
                        // check skips an order that was dropped while the query was in flight. A
                        // listener that returns false keeps the order for later ticks.
                        if (polling && statuses != null && statuses.optInt(order.payId, -1) == 0
                                && orders.contains(order) && listener.onDelivering(order.toFinished())) {
                            orders.remove(order);
                        }
                    }
                }
            });
        }
    }
}
