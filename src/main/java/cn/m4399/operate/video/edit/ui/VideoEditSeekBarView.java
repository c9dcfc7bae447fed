/*
 * Crop seek bar for a video: a horizontally scrolling track of snapshots, a slider whose left and
 * right handles mark the start and end of the selection, and a current button marking the playback
 * position. Pixels and times convert linearly through the snapshot view's width and durationMs,
 * offset by startMs. updateRange resets the slider, sizes the track and sets pendingInit; the next
 * onLayout places the handles and current position and starts loading snapshots. Handle drags
 * arrive from the touch listeners through moveStartSlider and resizeEndSlider, and track scrolling
 * moves the current position, which is reported to the SeekBarChangeListener.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

import java.util.Locale;

/**
 * SeekBar to crop video.
 */
public class VideoEditSeekBarView extends LinearLayout {
    /**
     * Durations in ms; computeScaleWidth uses them to limit the track to between one and ten
     * visible widths.
     */
    private static final float MAX_THRESHOLD = 10000.0f;
    private static final float MAX_SCALE = 10.0f;

    VideoEditHorizontalScrollView scrollView;
    private FrameLayout container;
    private RelativeLayout progressContainer;
    private TextView timeText;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View slider;
    // Start of video
    private FrameLayout startHandle;
    // Current of video
    private Button currentButton;
    // End of video
    private FrameLayout endHandle;

    private SeekBarChangeListener changeListener;

    /**
     * startMs and durationMs define the whole editable range in ms; minDuration is the shortest
     * selection the end clamp allows.
     */
    private int startMs;
    private int durationMs;
    private int minDuration;

    /**
     * Set by updateRange so the next onLayout, when widths are known, applies the slider
     * positions.
     */
    private boolean pendingInit = false;

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(ResHelper.getLayoutId("m4399_ope_video_edit_view"), this, true);

        scrollView = findViewById(ResHelper.getViewId("m4399_ope_id_hsv_layout"));
        container = findViewById(ResHelper.getViewId("m4399_ope_id_fl_layout"));
        progressContainer = findViewById(ResHelper.getViewId("m4333_ope_id_rl_layout"));

        timeText = findViewById(ResHelper.getViewId("m4399_ope_id_tv_time_text"));
        snapshotView = findViewById(ResHelper.getViewId("m4399_ope_id_sbsv_snapshot"));
        slider = findViewById(ResHelper.getViewId("m4399_ope_id_v_slider"));
        startHandle = findViewById(ResHelper.getViewId("m4399_ope_id_fl_slider_start"));
        endHandle = findViewById(ResHelper.getViewId("m4399_ope_id_fl_slider_end"));
        currentButton = findViewById(ResHelper.getViewId("m4399_ope_id_btn_slider_current"));

        // Each listener calls back into the package-private slider methods of this view.
        startHandle.setOnTouchListener(new StartSliderTouchListener(this));
        endHandle.setOnTouchListener(new EndSliderTouchListener(this));

        // Update current time when scrolling.
        scrollView.setOnScrollChangeListener(new VideoEditHorizontalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int l, int t, int oldL, int oldT) {
                // If the scroll would carry the current marker past a handle, the view scrolls
                // back so the marker sits on that handle. That scroll comes back here and is
                // reported like the player's own.
                int offsetX = l - oldL;
                // Adjust position of current slider
                int current = getCurrentPixel();
                // Pixels are measured from the snapshot view's left edge, the same origin the
                // start and end pixels use.
                int min = getStartPixel();
                int max = getEndPixel();

                int adjustOffset = 0;
                // Example: current 40, min 50, scroll offset -20 gives 20 < 50, so adjustOffset is
                // 10 and the view scrolls to l + 10.
                if (current + offsetX < min) {
                    adjustOffset = min - current;
                } else if (current + offsetX > max) {
                    adjustOffset = max - current;
                }
                if (adjustOffset != 0) {
                    scrollView.smoothScrollTo(l + adjustOffset, t);
                    scrollView.smoothScrollTo(l + adjustOffset, t);
                } else {
                    // Only a scroll that stays inside the handles is reported as a user change.
                    notifyChanged(true);
                }
            }
        });
    }

    /**
     * Applies the initial slider positions and starts loading the snapshots.
     */
    private void restoreLayout() {
        // Start is placed first because setEndTime rejects a time before the current start, and
        // after resetSlider the end sits at the minimum length.
        setStartTime(startMs);
        setEndTime(startMs + durationMs);
        setCurrentTime(startMs);

        snapshotView.startLoading();

        // Default time
        updateTimeText();
    }

    /**
     * Compute by the ratio shot view to progress bar.
     *
     * @param pixel The pixel in the snapshot view.
     * @return The actual time of video.
     */
    private int pixelToTime(int pixel) {
        // Example: width 1000, duration 20000, startMs 5000: pixel 250 gives 5000 + 0.25 * 20000 =
        // 10000.
        return startMs + (int) ((float) pixel / snapshotView.getWidth() * durationMs);
    }

    private int timeToPixel(int time) {
        // Takes a time relative to startMs; a zero durationMs makes the float division infinite or
        // NaN.
        return (int) ((float) time / durationMs * snapshotView.getWidth());
    }

    private int relativeToPixel(int time) {
        return timeToPixel(time - startMs);
    }

    final int getStartPixel() {
        // Get bounds
        RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        RelativeLayout.LayoutParams shotLp = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // The inner edge of the start handle, measured from the snapshot view's left margin.
        return sliderLp.leftMargin + startHandle.getWidth() - shotLp.leftMargin;
    }

    /**
     * The distance to x point in pixel of progress slider line.
     *
     * @return The distance to x point in pixel of the progress line.
     */
    final int getEndPixel() {
        RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        RelativeLayout.LayoutParams shotLp = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // The inner edge of the end handle: the slider's right edge less the end handle's width,
        // in snapshot coordinates.
        return sliderLp.leftMargin + slider.getWidth() - endHandle.getWidth() - shotLp.leftMargin;
    }

    final int getCurrentPixel() {
        int[] shotLocations = new int[2];
        snapshotView.getLocationOnScreen(shotLocations);
        int[] currentLocations = new int[2];
        currentButton.getLocationOnScreen(currentLocations);

        // Compares screen positions, so scrolling the track moves this value while the handle
        // margins stay the same.
        return currentLocations[0] - shotLocations[0];
    }

    private int clampSliderEnd(int end) {
        // The slider is never narrower than both handles plus minDuration in pixels, nor wider
        // than both handles plus the snapshot width.
        int min = startHandle.getWidth() + endHandle.getWidth();
        int max = min + snapshotView.getWidth();
        return Math.min(Math.max(end, min + timeToPixel(minDuration)), max);
    }

    private int clampSliderStart(int start) {
        RelativeLayout.LayoutParams shotLp = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // The start handle may not move further left than one handle width before the snapshot
        // view begins.
        return Math.max(start, shotLp.leftMargin - startHandle.getWidth());
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        int start = getStartTime();
        int end = getEndTime();
        int total = end - start;
        // Clamped so the shown elapsed time stays between 0 and the selection length.
        int current = Math.min(Math.max(getCurrentTime() - start, 0), total);
        timeText.setText(new StringBuilder().append(formatTime(current)).append("/")
                .append(formatTime(total)).toString());
    }

    @NonNull
    private String formatTime(int timeInMs) {
        // Example: 3725400 ms rounds to 3725 s, giving 1 hour, 2 minutes, 5 seconds, shown as
        // "1:02:05"; under an hour only minutes and seconds show.
        int timeInS = Math.round(timeInMs / 1000f);
        int minutes = timeInS / 60;
        int hours = minutes / 60;

        minutes %= 60;
        timeInS %= 60;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, timeInS);
        } else {
            return String.format(Locale.CHINA, "%02d:%02d", minutes, timeInS);
        }
    }

    final void moveStartSlider(int deltaX) {
        int width = slider.getWidth();

        RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        // Length of slider
        int max = clampSliderEnd(width - deltaX);
        int min = clampSliderStart(sliderLp.leftMargin + width - max);
        sliderLp.width = width + sliderLp.leftMargin - min;
        sliderLp.leftMargin = min;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Start margin is set as well on API levels that have it, matching the left margin.
            sliderLp.setMarginStart(min);
        }

        slider.setLayoutParams(sliderLp);

        updateTimeText();
    }

    final void resizeEndSlider(int deltaX) {
        // Length of slider
        RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        // Only the width changes, so the start handle stays fixed while the end moves.
        sliderLp.width = clampSliderEnd(slider.getWidth() + deltaX);
        slider.setLayoutParams(sliderLp);

        updateTimeText();
    }

    final void scrollBySlider(int deltaX, boolean fromUser) {

        // The scroll listener skips this programmatic scroll; the change is reported below with
        // the caller's fromUser flag.
        scrollView.setIgnoreNextScroll(true);
        scrollView.scrollBy(deltaX, 0);

        notifyChanged(fromUser);
    }

    private void notifyChanged(boolean fromUser) {
        int current = getCurrentTime();

        updateTimeText();

        if (changeListener != null) {
            changeListener.onRangeChanged(current, fromUser);
        }
    }

    /**
     * The duration shown by one visible track width, never less than MAX_THRESHOLD.
     *
     * @param duration The video duration in ms.
     * @return The duration that fills the visible track width.
     */
    private float computeScaleWidth(int duration) {
        // Under 10000 ms the result is 10000; 50000 ms gives 50000 / 5 = 10000; 200000 ms divides
        // by the cap of 10, giving 20000, so the track is ten visible widths.
        return Math.max(duration / Math.min(Math.max(1.0f, duration / MAX_THRESHOLD), MAX_SCALE),
                MAX_THRESHOLD);
    }

    private void resetSlider() {
        RelativeLayout.LayoutParams sliderLp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        sliderLp.leftMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sliderLp.setMarginStart(0);
        }
        // Clamping 0 gives the narrowest slider: both handles plus minDuration in pixels.
        sliderLp.width = clampSliderEnd(0);
        slider.setLayoutParams(sliderLp);
    }

    private int computeTrackWidth(int duration) {
        int startWidth = startHandle.getWidth();
        int endWidth = endHandle.getWidth();
        // Only the slider line.
        int snapshotWidth =
                (int) (duration / computeScaleWidth(duration) * (scrollView.getWidth() - startWidth
                        - endWidth));
        return snapshotWidth + startWidth + endWidth;
    }

    private void applyTrackWidth(int duration) {
        // Update the width of progress view.
        FrameLayout.LayoutParams progressLp = (FrameLayout.LayoutParams) progressContainer.getLayoutParams();
        progressLp.width = computeTrackWidth(duration);
        progressContainer.setLayoutParams(progressLp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Padding to make sure all snapshots in the center of screen at the beginning.
        int centerPadding = (r - l) / 2;
        // Half the view width on each side lets the start and end of the track scroll to the
        // centre of the view.
        container.setPadding(centerPadding, 0, centerPadding, 0);

        super.onLayout(changed, l, t, r, b);

        // Runs after super.onLayout so the children's widths used by the pixel conversions are
        // current.
        if (pendingInit) {
            restoreLayout();
            pendingInit = false;
        } else {
            updateTimeText();
        }
    }

    public int getStartTime() {
        return pixelToTime(getStartPixel());
    }

    public int getEndTime() {
        return pixelToTime(getEndPixel());
    }

    public int getCurrentTime() {
        return pixelToTime(getCurrentPixel());
    }

    public void setStartTime(int time) {
        // Validate
        if (time < startMs || time > getEndTime()) return;

        int deltaX = relativeToPixel(time) - getStartPixel();
        moveStartSlider(deltaX);
    }

    public void setEndTime(int time) {
        // Validate
        if (time < getStartTime() || time > startMs + durationMs) return;

        int deltaX = relativeToPixel(time) - getEndPixel();
        resizeEndSlider(deltaX);
    }

    public void setCurrentTime(int time) {
        // Validate
        if (time < startMs || time > startMs + durationMs) return;

        // fromUser is false because this scroll is set by code.
        int deltaX = relativeToPixel(time) - getCurrentPixel();
        scrollBySlider(deltaX, false);
    }

    public boolean isStartChanged() {
        return getStartTime() != startMs;
    }

    public boolean isEndChanged() {
        return getEndTime() != startMs + durationMs;
    }

    @Nullable
    public SeekBarChangeListener getOnChangedListener() {
        return changeListener;
    }

    public void setOnChangedListener(@Nullable SeekBarChangeListener listener) {
        changeListener = listener;
    }

    public void updateRange(int startMs, int durationMs, int minDurationMs) {
        minDuration = minDurationMs;
        // minDuration is always taken, but the slider is only reset when start or duration
        // changes.
        boolean init = startMs != this.startMs || durationMs != this.durationMs;
        if (init) {
            this.startMs = startMs;
            this.durationMs = durationMs;

            resetSlider();
            applyTrackWidth(durationMs);
            pendingInit = true;
            // The snapshot view receives startMs and durationMs as its start and end times.
            snapshotView.setTimeRange(startMs, durationMs);
        }
    }

    public void setPath(@NonNull String path) {
        snapshotView.setPath(path);
    }

    abstract static class DragTouchListener implements OnTouchListener {
        private float lastX;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the handle itself moves during the drag,
            // which would shift coordinates relative to it.
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down only records the position, so the first move measures from the touch
                    // point.
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = rawX - lastX;
                    float deltaY = rawY - lastY;
                    if (deltaX != 0 || deltaY != 0) {
                        onDrag(deltaX, deltaY);
                    }
                    break;
                default:
                    // Up and cancel consume the event without updating the last position.
                    return true;
            }

            lastX = rawX;
            lastY = rawY;

            return true;
        }

        protected abstract void onDrag(float deltaX, float deltaY);
    }

    /**
     * SeekBar change listener
     */
    public interface SeekBarChangeListener {
        /**
         * current is the position in ms; fromUser is true for drags and track scrolls, false for
         * setCurrentTime.
         */
        void onRangeChanged(int current, boolean fromUser);
    }
}
