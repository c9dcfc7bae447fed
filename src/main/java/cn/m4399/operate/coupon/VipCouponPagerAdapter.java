/*
 * Holds coupon values parsed from JSON and turns each one into a ViewPager page. instantiateItem
 * inflates a fresh layout, adds it to the container and fills in the quota, the HTML-rendered
 * name, the description and an optional icon label. The page object it returns is that view, which
 * is why isViewFromObject compares by identity and destroyItem removes the same view.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VipCouponPagerAdapter extends PagerAdapter {
    private final List<Coupon> coupons;

    public VipCouponPagerAdapter() {
        coupons = new ArrayList<>();
    }

    private void bindCoupon(Coupon coupon, View view) {
        TextView quota = view.findViewById(ResHelper.getViewId("m4399_ope_id_tv_coupon_quota"));
        TextView name = view.findViewById(ResHelper.getViewId("m4399_ope_id_tv_coupon_name"));
        TextView description = view.findViewById(ResHelper.getViewId("m4399_ope_id_tv_coupon_desc"));
        TextView type = view.findViewById(ResHelper.getViewId("m4399_ope_new_coupon_icon"));
        // The quota is shown as a plain integer; a missing value shows "0".
        quota.setText(String.valueOf(coupon.quota));
        name.setText(Html.fromHtml(coupon.name));
        description.setText(coupon.desc);

        if (coupon.iconType == 0) {
            // No icon when icon type is 0
            type.setVisibility(View.GONE);
        } else {
            type.setText(coupon.iconTitle);
            // Icon type 1 uses the exclusive drawable; every other non-zero value, unknown ones
            // included, uses the vip drawable.
            int drawableId = coupon.iconType == 1 ?
                    ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive") :
                    ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_vip");
            type.setBackgroundResource(drawableId);
        }
    }

    /**
     * notifyDataSetChanged is not called, so coupons are added before the adapter is set on the
     * pager, as the dialog does.
     */
    public void addCoupon(Coupon coupon) {
        coupons.add(coupon);
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(ResHelper.getLayoutId("m4399_ope_vip_coupon_adapter"), container,
                        false);
        container.addView(view);
        bindCoupon(coupons.get(position), view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, @NonNull Object view) {
        collection.removeView((View) view);
    }

    static class Coupon {
        private final String name;
        private final int quota;
        private final String desc;
        private final int iconType;
        private final String iconTitle;
        /**
         * Missing keys fall back to "" for text and 0 for numbers, so a coupon without icon_type
         * shows no icon.
         */
        public Coupon(JSONObject object) {
            name = object.optString("name");
            quota = object.optInt("quota");
            desc = object.optString("desc");
            iconType = object.optInt("icon_type");
            iconTitle = object.optString("icon_title");
        }
    }
}
