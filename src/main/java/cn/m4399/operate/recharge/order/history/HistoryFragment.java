/*
 * Lists the orders the order history store reports as delivering and repairs abnormal orders on
 * demand. refreshRecords runs on every onResume and on each tap of the refresh tool. It shows a
 * progress dialog, asks the store to repair abnormal orders, shows a toast with the count, then
 * shows either the records or a placeholder. RefreshCountdown swaps the refresh icon for a
 * five-second countdown text after each refresh, so the icon cannot be tapped again until the
 * countdown ends. Long-pressing a row copies its pay id to the clipboard.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryFragment extends AbsFullScreenFragment {
    /**
     * Created in initViews; refreshRecords and onDestroyView use it, so both depend on initViews
     * having run first.
     */
    RefreshCountdown refreshCountdown;
    private ContentLoadingProgressBar loader;

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        new NavigationBar(rootView)
                .setTitle(ResHelper.getStringId("m4399_ope_pay_history_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .bindToolClicks(
                        ResHelper.getLayoutId("m4399_ope_pay_history_fragment_tools"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_pay_history_refresh_iv"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshRecords();
                                    }
                                }));

        loader = (ContentLoadingProgressBar) findView(ResHelper.getViewId("m4399_ope_pay_history_loader"));
        loader.show();

        refreshCountdown = new RefreshCountdown();

        StatsReporter.report(103);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        loader.hide();
        // Dropping pending ticks keeps the countdown from updating views after this fragment's
        // view is destroyed.
        refreshCountdown.handler.removeMessages(RefreshCountdown.MSG_TICK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Do the repair and refresh tasks.
        refreshRecords();
    }

    private void refreshRecords() {
        final AbsDialog dialog = ProgressDialog.show(getActivity(),
                ResHelper.getStringId("m4399_ope_pay_history_refresh_process"));
        // The countdown starts now, before the repair finishes, and the refresh icon stays hidden
        // for its five seconds.
        refreshCountdown.setRefreshing(false);

        final OrderHistoryStore store = AppContext2.getInstance().getOrderHistory();
        // The list stays hidden while the repair runs; the callback decides what to show
        // afterwards.
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_record_list"), false);

        // Do refresh
        if (store == null) {
            dialog.dismiss();
            finishActivity();
        } else {
            store.repairAbnormalOrders(new OrderHistoryStore.RepairCallback() {
                @Override
                public void onRepaired(int repaired) {
                    // Example: 0 repaired gives the no-record text; 3 repaired gives the result
                    // format filled with 3.
                    String result = repaired == 0 ?
                            ResHelper.getString(
                                    ResHelper.getStringId("m4399_ope_pay_history_refresh_no_record")) :
                            ResHelper.getFormattedStringById(
                                    ResHelper.getStringId("m4399_ope_pay_history_refresh_result_fmt"),
                                    repaired);
                    ToastUtils.show(result);

                    // Read only inside the repair callback, after the repair step has completed.
                    final OrderDbModel[] orders = store.getDeliveringOrders();
                    if (orders.length == 0) {
                        showEmptyState();
                    } else {
                        showRecords(orders);
                    }

                    // The progress dialog is closed only after the toast is shown and the views
                    // are updated.
                    dialog.dismiss();
                }
            });
        }
    }

    private void showEmptyState() {
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_record_list"), false);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_placeholder"), true);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_refresh_indicator"), false);
    }

    /**
     * The caller only passes a non-empty array, but an empty one still sets the visibility and
     * returns before any adapter is set.
     */
    private void showRecords(final OrderDbModel[] records) {
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_record_list"), true);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_placeholder"), false);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_pay_history_refresh_indicator"), true);

        if (records.length == 0) {
            return;
        }

        // Each refresh sets a new adapter over a fresh copy of the records.
        ArrayList<OrderDbModel> histories = new ArrayList<>(Arrays.asList(records));
        ListView list = (ListView) rootView
                .findViewById(ResHelper.getViewId("m4399_ope_pay_history_record_list"));
        list.setAdapter(new ItemAdapter<>(list, histories,
                HistoryRecordItem.class, ResHelper.getLayoutId("m4399_ope_pay_history_record_item")));
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row has position records.length, so long-pressing it copies nothing.
                // Returning false leaves the long click unconsumed.
                if (position >= records.length) {
                    return false;
                }
                ArrayUtils.copyToClipboard(records[position].payId);
                ToastUtils.show(ResHelper.getStringId("m4399_ope_pay_history_editor_paste_toast"));

                return false;
            }
        });

        // The same ListView is reused across refreshes, so the footer is added only once.
        if (list.getFooterViewsCount() == 0) {
            list.addFooterView(AppContext.inflate(
                    ResHelper.getLayoutId("m4399_ope_pay_history_record_footer")));
        }
    }

    /**
     * Worked run: setRefreshing(false) sets remainSeconds to 5 and sends a tick. The ticks show 5,
     * 4, 3, 2, 1 one second apart and count down to 0. The sixth tick, about five seconds in,
     * calls setRefreshing(true), which shows the icon again.
     */
    private class RefreshCountdown {
        private static final int COUNTDOWN_SECONDS = 5;
        private static final int TICK_MILLIS = 1000;
        private static final int MSG_TICK = 0;

        private final ImageView refreshIcon;
        private final TextView refreshText;
        private final Handler handler;

        private int remainSeconds = 0;

        RefreshCountdown() {
            // The Handler is bound to the looper of the thread that creates it, which is the
            // thread running initViews.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == MSG_TICK) {
                        if (remainSeconds > 0) {
                            refreshText.setText(
                                    ResHelper.getFormattedStringById(
                                            ResHelper.getStringId("m4399_ope_pay_history_refresh_remain_time"),
                                            remainSeconds));
                            remainSeconds -= 1;

                            handler.sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
                        } else {
                            setRefreshing(true);
                        }
                    }
                    return false;
                }
            });

            // The views are looked up in the fragment's layout, so the countdown can only be built
            // after that layout exists.
            refreshText = (TextView) findView(ResHelper.getViewId("m4399_ope_pay_history_refresh_tv"));
            refreshIcon = (ImageView) findView(ResHelper.getViewId("m4399_ope_pay_history_refresh_iv"));
        }

        /**
         * Display the view, if refreshing, or countdown, if not refreshing.
         *
         * @param refreshing True If refreshing.
         */
        void setRefreshing(boolean refreshing) {
            refreshText.setEnabled(refreshing);
            if (refreshing) {
                refreshIcon.setVisibility(View.VISIBLE);
                refreshText.setVisibility(View.GONE);

                remainSeconds = 0;
            } else {
                refreshText.setVisibility(View.VISIBLE);
                refreshIcon.setVisibility(View.GONE);

                remainSeconds = COUNTDOWN_SECONDS;
                // Clearing pending ticks first restarts the count at 5. Without it, two refreshes
                // would run two tick chains and count down twice as fast.
                handler.removeMessages(MSG_TICK);
                handler.sendEmptyMessage(MSG_TICK);
            }
        }
    }

    /**
     * Row holder for ItemAdapter: bindViews finds the row's views, and bind casts each data item
     * to OrderDbModel.
     */
    public static class HistoryRecordItem extends BaseHolder {
        private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
        private TextView pidText;
        private TextView stateText;
        private ImageView icon;
        private TextView payableText;
        private TextView createText;

        @Override
        protected void bindViews(View holder) {
            createText = (TextView) holder.findViewById(
                    ResHelper.getViewId("m4399_ope_pay_history_tv_create"));
            pidText = (TextView) holder.findViewById(
                    ResHelper.getViewId("m4399_ope_pay_history_tv_pid"));
            payableText = (TextView) holder.findViewById(
                    ResHelper.getViewId("m4399_ope_pay_history_tv_payable"));
            stateText = (TextView) holder.findViewById(
                    ResHelper.getViewId("m4399_ope_pay_history_tv_state"));
            icon = (ImageView) holder.findViewById(
                    ResHelper.getViewId("m4399_ope_pay_history_record_item_ic"));
        }

        protected void bindRecord(int position, OrderDbModel record) {
            // createAt holds the creation time as numeric text; a non-numeric value makes
            // parseLong throw NumberFormatException.
            createText.setText(ArrayUtils.formatTime(Long.parseLong(record.createAt),
                    ResHelper.getString(
                            ResHelper.getStringId("m4399_ope_pay_history_time_formatter"))));
            pidText.setText(record.payId);

            // Example: payable 30 shows as "30" followed by the currency-unit string.
            String fyt = record.payable + ResHelper.getString(
                    ResHelper.getStringId("m4399_ope_yuan"));
            payableText.setText(fyt);
            PayResult state = new PayResult(record.status);
            stateText.setText(state.label);

            // State code 2 gets the processing icon; every other code gets the failed icon.
            int iconDrawable = state.code == 2 ?
                    ResHelper.getDrawableId("m4399_ope_pay_history_record_processing_ic") :
                    ResHelper.getDrawableId("m4399_ope_pay_history_record_failed_ic");
            icon.setImageResource(iconDrawable);
        }

        @Override
        protected void bind(int position, Object data) {
            bindRecord(position, (OrderDbModel) data);
        }
    }
}
