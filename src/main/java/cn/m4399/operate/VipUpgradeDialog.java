/*
 * Shows the VIP upgrade notice built from a VipNoticeResult: its title, tips and button text, plus
 * a grid of its content entries. The grid cannot be scrolled until the equity view is opened.
 * Opening the equity view switches which views are visible and sizes the grid to its rows or to a
 * fixed cap. Leaving through the main button or the close icon marks the notice read on a
 * background thread and dismisses. It first fetches coupons when opened from the coupon flow, and
 * the main button may then open its URL in a ViceDialog.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import cn.m4399.operate.coupon.VipCouponDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 升级会员-可领取的专属福利
 */
class VipUpgradeDialog extends AbsDialog {
    private static final String VIP_READ_URL = "https://m.operate-api.example/openapiv2/boxVip-read.html";

    /**
     * Starts false and is set only by showEquity; after that, the grid's touch listener lets move
     * events through.
     */
    private boolean equityShown;
    private final boolean fromCoupon;
    private final VipNoticeManager.VipNoticeResult info;

    VipUpgradeDialog(Activity activity, VipNoticeManager.VipNoticeResult info, boolean fromCoupon) {
        super(activity, new DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_vip_upgrade_dialog"))
                .width(ResHelper.getDimenId("m4399_operate_vip_upgrade_dialog_width"))
                .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.fromCoupon = fromCoupon;
        this.info = info;
        setOwnerActivity(activity);
    }

    /**
     * Dismisses right away without waiting for the read request, and the request's result is not
     * examined.
     */
    private void markReadAndDismiss() {
        if (fromCoupon) VipCouponDialog.fetchCoupons();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ChainedMap params = SdkFacade.getInstance().getCommonParams();
                params.put("state", SdkFacade.getInstance().getUser().state);

                HttpRequestBuilder.post()
                        .setUrl(VIP_READ_URL)
                        .addBodyParams(params)
                        .execute();
            }
        }).start();
        dismiss();
    }

    /**
     * Reports 122, then passes false for the intro views and true only for the close icon. It then
     * turns on the grid scrollbar and fixes the grid's height.
     */
    private void showEquity() {
        StatsReporter.report(122);
        equityShown = true;
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_stationery_bg"), false);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_tv_equity"), false);
        setVisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_iv_spread"), false);
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_right_silk"), false);
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_ll_below"), false);
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_iv_stroke"), false);
        setInvisibleUnless(ResHelper.getViewId("m4399_ope_vip_upgrade_iv_close"), true);

        GridView gridView = findViewById(ResHelper.getViewId("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(true);

        gridView.canScrollVertically(-1);

        adjustGridHeight(gridView);
    }

    /**
     * Grids with no adapter or fewer than 3 entries keep their layout height. Past 9 entries in
     * portrait, or 6 in landscape, the height is capped at 308 or 208 dp so the grid scrolls;
     * otherwise the height is the sum of the row heights.
     */
    private void adjustGridHeight(GridView gridView) {
        Adapter adapter;
        if ((adapter = gridView.getAdapter()) == null) return;
        int dataCount;
        if ((dataCount = adapter.getCount()) < 3) return;

        ViewGroup.LayoutParams lp = gridView.getLayoutParams();

        // If the items is not able to show well, adjust the height manually.
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (isPortrait && dataCount > 9 || !isPortrait && dataCount > 6) {
            lp.height = isPortrait ? ResHelper.dpToPx(308) : ResHelper.dpToPx(208);
        } else {          // Already layout all
            int h = 0;
            int itemGap = ResHelper.dpToPx(10);
            int columnNumber = gridView.getNumColumns();

            // One item per row is measured, stepping by the column count. For example, 7 items in
            // 3 columns measure items 0, 3 and 6, giving three row heights, each plus a 10 dp gap.
            for (int i = 0; i < adapter.getCount(); i += columnNumber) {
                View temp = adapter.getView(i, null, gridView);
                // A MeasureSpec of 0 is UNSPECIFIED for both axes, so each view reports its
                // unconstrained size.
                temp.measure(0, 0);
                h += temp.getMeasuredHeight() + itemGap;
            }
            lp.height = h;
        }
        gridView.setLayoutParams(lp);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void initViews() {
        setText(ResHelper.getViewId("m4399_ope_vip_upgrade_dialog_tv_title"), info.title);
        setText(ResHelper.getViewId("m4399_ope_vip_upgrade_dialog_tv_desc"), info.tips);
        setText(ResHelper.getViewId("m4399_ope_id_btn_vip_upgrade_get"), info.buttonName);

        GridView gridView = findViewById(ResHelper.getViewId("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(false);

        List<JSONObject> dataList = new ArrayList<>();
        // A null content array gives an empty grid, while null entries from optJSONObject are kept
        // in the list.
        for (int i = 0; info.content != null && i < info.content.length(); i++) {
            dataList.add(info.content.optJSONObject(i));
        }

        int itemLayout = ResHelper.getLayoutId("m4399_ope_vip_upgrade_dialog_item");
        gridView.setAdapter(new ItemAdapter<JSONObject>(gridView, dataList, VipUpgradeHolder.class, itemLayout));
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming move events blocks grid scrolling while only the intro is shown. Taps,
                // and all events after showEquity, pass through.
                return event.getAction() == MotionEvent.ACTION_MOVE && !equityShown;
            }
        });

        // Show the detail of the equity
        setOnClick(ResHelper.getViewId("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice is marked read and dismissed before the URL check, so the button
                // closes it even when there is no URL to open.
                markReadAndDismiss();

                StatsReporter.report(123);

                if (TextUtils.isEmpty(info.buttonUrl)) return;
                new ViceDialog(getOwnerActivity(), info.buttonUrl, true, 2, fromCoupon).show();
            }
        });

        // Dismiss current page.
        setOnClick(ResHelper.getViewId("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReadAndDismiss();
            }
        });

        // Show the equity.
        setOnClick(ResHelper.getViewId("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEquity();
            }
        });

        setOnClick(ResHelper.getViewId("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEquity();
            }
        });
    }

    @Override
    protected void initData() {
    }
}
