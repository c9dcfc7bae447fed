package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that can skip reporting the next scroll change.
 */
public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    private OnScrollChangeListener scrollListener;
    /**
     * Set before a scroll made in code so the listener does not see it. The first scroll change
     * that follows clears it.
     */
    private boolean ignoreNextScroll;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIgnoreNextScroll(boolean ignoreNextScroll) {
        this.ignoreNextScroll = ignoreNextScroll;
    }

    @Nullable
    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollListener;
    }

    /**
     * Sets the listener that will be called when scrolling
     *
     * @param listener The listener that will be called on scrolling.
     */
    public void setOnScrollChangeListener(@Nullable OnScrollChangeListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);

        if (!ignoreNextScroll) {
            if (scrollListener != null) {
                scrollListener.onScrollChange(this, l, t, oldL, oldT);
            }
        } else {
            ignoreNextScroll = false;
        }
    }

    public interface OnScrollChangeListener {
        /**
         * Callback method to be invoked when the scroll position changes.
         *
         * @param v    The view whose scroll status has changed.
         * @param l    Current horizontal scroll origin.
         * @param t    Current vertical scroll origin.
         * @param oldL Previous horizontal scroll origin.
         * @param oldT Previous vertical scroll origin.
         */
        void onScrollChange(View v, int l, int t, int oldL, int oldT);
    }
}
