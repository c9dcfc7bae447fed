/*
 * Base for the payment-result pages. show() first builds the navigation bar through addBackButton,
 * which hands it to the subclass's setupLayout, then binds the confirm button. Both the back arrow
 * and the confirm button leave through activity.onBackPressed(). Every status read goes to the
 * shared AppContext2 result and order on each call, with nothing cached. fillStatus sets the icon
 * and the coloured subject, then delegates the detail text to fillDetails.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 支付结果页面基类
 */
abstract class RechargeStatusBase {
    int pageType;

    /**
     * The order matters: addBackButton runs the subclass's setupLayout, so the layout is in place
     * before the confirm button is looked up and bound.
     */
    void show(final AbsActivity activity, View rootView, PayContext argument) {
        // 头部
        addBackButton(activity, rootView);

        // 确认按钮
        bindConfirmButton(activity, rootView);
    }

    abstract void setupLayout(AbsActivity activity, NavigationBar navigationBar);

    /**
     * 绑定返回按钮
     */
    protected final void addBackButton(final AbsActivity activity, View rootView) {
        // The subclass hook gets a bar that already has its title and back listener, so
        // setupLayout only needs to add page-specific setup.
        setupLayout(activity,
                new NavigationBar(rootView)
                        .setTitle(Integer.valueOf(ResHelper.getStringId("m4399_ope_pay_status")))
                        .setReturnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onBackPressed();
                            }
                        }));
    }

    /**
     * 设置支付详情说明
     */
    protected final void fillDetails(View rootView) {
        // 说明
        TextView txtDetails = ((TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_details")));
        // The announcer's tips are read on each call, so tips loaded after a failed query show up
        // the next time details are filled.
        String tips = AppContext2.getInstance().getAnnouncer().getTips();

        PayResult status = getStatus();
        // Codes at or below 2 with non-empty tips show the formatted tips; otherwise the result's
        // own details appear. For example, code 2 with tips shows the tips, while code 3 shows
        // status.details even when tips exist.
        if (status.code <= 2 && !TextUtils.isEmpty(tips)) {
            txtDetails.setText(ArrayUtils.format(tips, new Object[0]));
        } else {
            txtDetails.setText(status.details);
        }
    }

    /**
     * 设置支付状态图标、标题和详情
     */
    protected final void fillStatus(View rootView) {

        PayResult status = getStatus();

        // 图标
        ((ImageView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_ic")))
                .setImageResource(status.icon);

        // 标题
        TextView txtStatusTitle = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_subject"));
        txtStatusTitle.setTextColor(ResHelper.getColor(status.color));
        txtStatusTitle.setText(status.subject);

        // Details are filled last, from the same shared result as the icon and subject.
        fillDetails(rootView);
    }

    /**
     * 底部操作按钮
     */
    protected void bindConfirmButton(final AbsActivity activity, View rootView) {

        TextView txtConfirm = (TextView) rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_view_confirm_text"));
        // A layout without the confirm view skips binding entirely, with no error.
        if (txtConfirm != null) {
            // status code
            int status = getStatus().code;
            // Codes 0 and 41 count as success and label the button "return to game"; any other
            // code, such as 2, labels it "retry". Both labels lead to the same back action.
            boolean isSuccess = (status == 0 || status == 41);
            txtConfirm.setText(isSuccess ? ResHelper.getStringId("m4399_ope_pay_return_game") : ResHelper.getStringId("m4399_ope_pay_retry"));

            txtConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * 获取支付状态
     */
    protected final PayResult getStatus() {
        // Reads the shared result each time, so pages always reflect the latest code that
        // RechargeStatusHost wrote.
        return AppContext2.getInstance().getResult();
    }

    /**
     * 获取本次充值信息
     */
    protected final PayParams getAccount() {
        return AppContext2.getInstance().getOrder();
    }
}
