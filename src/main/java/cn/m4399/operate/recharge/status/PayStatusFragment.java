/*
 * Hosts the recharge status page and hands layout and view setup to a RechargeStatusBase that
 * PayStatusFactory picks from the KEY_NEED_REFRESH argument. checkEnvironment has to run first,
 * because layoutId and initViews both read the statusHandler set there. When a refresh is asked
 * for and the handler is an inquiry type, onResume starts the inquiry with this fragment as its
 * PayContext. refresh swaps in a fresh fragment, and a back press or close ends the recharge.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.PayContext;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment implements PayContext {
    /**
     * Bundle key for the boolean that turns on the inquiry in onResume; a missing value or missing
     * arguments mean false.
     */
    public  static final String KEY_NEED_REFRESH = "PayStatusFragment.KEY_NEED_REFRESH";
    private boolean             needRefresh;
    RechargeStatusBase          statusHandler;

    @Override
    protected boolean checkEnvironment() {
        // In a broken state this returns false before statusHandler is created, so it stays null.
        if (AppContext2.getInstance().isBrokenState()) {
            return false;
        }

        Bundle args = getArguments();
        if (args != null) {
            needRefresh = args.getBoolean(KEY_NEED_REFRESH, false);
        } else {
            needRefresh = false;
        }
        // The handler type depends only on needRefresh; pageType and show come from it later.
        statusHandler = PayStatusFactory.createFragment(needRefresh);

        return super.checkEnvironment();
    }

    @Override
    public void refresh() {
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null) {
            // The replacement is built without arguments, so its needRefresh reads false and its
            // onResume starts no new inquiry; commitAllowingStateLoss lets the swap go through
            // even after the activity has saved its state.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(ResHelper.getViewId("m4399_ope_fragment_container"),
                             new PayStatusFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The instanceof check restricts the inquiry to handlers of the InquiryFragment type;
        // other handlers only render.
        if (needRefresh && statusHandler instanceof PayStatusFactory.InquiryFragment) {
            PayStatusFactory.InquiryFragment fragment =
                    (PayStatusFactory.InquiryFragment) statusHandler;
            fragment.startInquiry(getActivity(), this);
        }
    }

    @Override
    protected int layoutId() {
        // The layout resource comes from the handler chosen in checkEnvironment.
        return statusHandler.pageType;
    }

    @Override
    protected void initViews() {
        statusHandler.show((AbsActivity) getActivity(), rootView, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses an existing rootView instead of inflating a new one when the view is
        // recreated.
        if (rootView == null) return super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public boolean interceptBackPress() {
        // Back is always consumed here, and close takes care of leaving the page.
        close();
        return true;
    }

    @Override
    public void onClosed() {
        // Closing the status page ends the recharge flow in AppContext2.
        AppContext2.getInstance().finishRecharge();
    }
}
