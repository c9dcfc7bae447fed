/*
 * Attaches itself to a ViewPager as a page-change listener at construction and tracks the last
 * scroll fraction; the transform, selection and state callbacks do nothing.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class PagerTransformer implements ViewPager.OnPageChangeListener,
        ViewPager.PageTransformer {
    private final VipCouponPagerAdapter adapter;

    private float lastOffset;
    public PagerTransformer(final ViewPager pager,
                            final VipCouponPagerAdapter adapter) {
        pager.addOnPageChangeListener(this);
        this.adapter = adapter;
    }

    @Override
    public void transformPage(@NonNull View view, float position) {

    }

    @Override
    public void onPageScrolled(int position, float percent, int positionOffsetPixels) {
        int otherPosition;
        // A fraction lower than the previous one is taken as a backward scroll, pairing position
        // with position+1; otherwise both indices move up by one. The fraction is stored only when
        // both indices are below the adapter count.
        if (lastOffset > percent) {
            otherPosition = position + 1;
        } else {
            otherPosition = position;
            position = position + 1;
        }
        if (position > adapter.getCount() - 1 || otherPosition > adapter.getCount() - 1) {
            return;
        }
        lastOffset = percent;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
