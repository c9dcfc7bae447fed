/*
 * Base for recharge pages. Subclasses implement bindPage, and the helpers wire a back-press
 * navigation bar, resource texts and click handlers and show the current order. State accessors
 * read through AppContext2's singleton and SdkFacade rather than holding their own fields.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.List;

public abstract class BaseRechargePage {
    public abstract void bindPage(
            AbsActivity activity,
            View rootView,
            boolean supportSwipe,
            boolean supportBack,
            ChannelView channel,
            BackPressListener listener);

    protected NavigationBar createBackButton(final AbsActivity activity, View navigationView) {
        // The bar's return button acts like the system back key by calling onBackPressed.
        return new NavigationBar(navigationView)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
    }

    protected final void setTextById(View rootView, int widgetId, int value) {
        // A missing widget is skipped silently; value goes to TextView.setText(int), so it must be
        // a string resource id.
        TextView label = (TextView) rootView.findViewById(widgetId);
        if (label != null) {
            label.setText(value);
        }
    }

    protected final void bindClickById(View rootView, int widgetId, View.OnClickListener listener) {
        // A missing view is skipped; the view is made clickable and focusable before the listener
        // is set.
        View button = rootView.findViewById(widgetId);
        if (button != null) {
            button.setClickable(true);
            button.setFocusable(true);
            button.setOnClickListener(listener);
        }
    }

    protected void fillOrderInfo(View rootView) {
        // Expects an active recharge: the order from AppContext2 and both widgets are used without
        // null checks.
        PayParams order = getOrder();
        // The order is refreshed first so that the payable amount read next is current.
        order.refresh();
        int amount = order.getPayMoney();

        ((TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_order_commodity")))
                .setText(order.getProduct().getName());
        ((TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(amount));
    }

    protected final PayParams getOrder() {
        return AppContext2.getInstance().getOrder();
    }

    protected final UserModel getUserModel() {
        return SdkFacade.getInstance().getUser();
    }

    protected final PayConfig getAccountInfo() {
        return AppContext2.getInstance().getAccountInfo();
    }

    protected final CouponManager2 getChannelConfig() {
        return AppContext2.getInstance().getChannelConfig();
    }

    protected final List<Coupon> getPayChannels() {
        return AppContext2.getInstance().getPayChannels();
    }

    protected final List<Coupon> getCloudChannels() {
        return AppContext2.getInstance().getCloudChannels();
    }

}
