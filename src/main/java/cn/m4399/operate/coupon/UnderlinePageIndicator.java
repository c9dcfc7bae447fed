/*
 * Draws a rounded bar under a ViewPager. The bar is one page's share of the view wide, and its
 * left edge follows the live scroll. setViewPager registers the indicator as the pager's single
 * page-change listener; onPageScrolled stores position and fraction and invalidates, and onDraw
 * turns them into the bar. Nothing is drawn until a pager that has an adapter is attached.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResHelper;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint;
    private ViewPager pager;

    private int currentPosition;
    private float positionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // In the layout editor the constructor returns before the resource lookup, so the paint
        // keeps its default colour.
        if (isInEditMode()) {
            return;
        }
        paint.setColor(getResources().getColor(ResHelper.getColorId("m4399_ope_color_ffa92d")));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pager == null || pager.getAdapter() == null) return;
        final int count = pager.getAdapter().getCount();
        if (count == 0) return;
        // Position out of range: move to the last item
        if (currentPosition >= count) {
            setCurrentItem(count - 1);
            return;
        }
        final int paddingLeft = getPaddingLeft();
        // Example: width 300, no horizontal padding, 3 pages, position 1 and fraction 0.5 give an
        // item width of 100, left 150 and right 250. The bottom is a fixed 3dp from the top of the
        // view and is not offset by the top padding.
        float itemWidth = (getWidth() - paddingLeft - getPaddingRight()) / (count * 1.0f);
        float left = paddingLeft + itemWidth * (currentPosition + positionOffset);
        float right = left + itemWidth;
        float top = getPaddingTop();
        float bottom = ResHelper.dpToPx(3.0f);
        final RectF indicatorRect = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(indicatorRect, ResHelper.dpToPx(2.0f), ResHelper.dpToPx(2.0f), paint);
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager == viewPager) {
            return;
        }
        // setOnPageChangeListener replaces the pager's single legacy listener, so setting it to
        // null detaches this view.
        if (pager != null) {
            //Clear us from old pager
            pager.setOnPageChangeListener(null);
            pager = null;
            invalidate();
        }
        // A pager without an adapter is not attached; if an old pager was just cleared, the
        // indicator is left with none.
        if (viewPager.getAdapter() == null) {
            return;
        }
        pager = viewPager;
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentItem(int position) {
        // Set viewPager position directly
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(position);
        currentPosition = position;
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageSelected(int position) {

    }
}
