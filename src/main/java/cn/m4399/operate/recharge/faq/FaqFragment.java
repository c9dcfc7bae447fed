/*
 * Full-screen HTML page that loads the common-problems URL from account info and adds a navigation
 * tool that opens the order history. show() builds the fragment, attaches it to the activity and
 * reports stats event 102.
 */
package cn.m4399.operate.recharge.faq;

import android.view.View;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

public class FaqFragment extends HtmlFullScreenFragment {

    public static void show(AbsActivity activity) {
        HtmlFragment.<Void>newBuilder()
                .setEntryUrl(AppContext2.getInstance().getAccountInfo().commonProblemUrl)
                .setFragmentClass(FaqFragment.class)
                .setTitleRes(ResHelper.getStringId("m4399_ope_pay_faq_fragment_title"))
                .setNavigation(1)
                .attachTo(activity, true);

        StatsReporter.report(102);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Tapping the history tool pushes a new HistoryFragment on top of this page.
        navigationBar.addTool(ResHelper.getLayoutId("m4399_ope_pay_hitory_entry"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushFragment(new HistoryFragment(), true);
                    }
                });
    }

}
