/*
 * A ScrollView that caps its measured height at a dimension, by default the notice dialog's scroll
 * height resource.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResHelper;

/**
 * Limit the height of a scroll view.
 */
public class MaxHeightScrollView extends ScrollView {
    /**
     * Pixel value read from the resource at construction. Zero or less disables the cap.
     */
    private int maxHeight = getResources().getDimensionPixelOffset(
            ResHelper.getDimenId("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes a dimension resource id, not a pixel count; it is resolved to pixels here.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 自定义高度
        if (maxHeight > 0) {
            // AT_MOST lets content shorter than the cap keep its own height, while taller content
            // is limited and scrolls. The parent's height spec is replaced entirely, so a parent
            // limit below the cap is not applied.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
