/*
 * Drag handler for the start handle of the crop seek bar: each horizontal move shifts the slider's
 * left edge through moveStartSlider, and on release the track scrolls so the current position
 * lands on the start of the selection.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.MotionEvent;
import android.view.View;

class StartSliderTouchListener extends VideoEditSeekBarView.DragTouchListener {
    final VideoEditSeekBarView seekBar;

    StartSliderTouchListener(VideoEditSeekBarView seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keeps the scroll view from intercepting the gesture, so dragging the handle does not
        // also scroll the track.
        seekBar.scrollView.requestDisallowInterceptTouchEvent(true);

        // On release, move the current position to the start slider.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            seekBar.post(new Runnable() {
                @Override public void run() {
                    // The difference between start and current pixel is the scroll needed to put
                    // the current position on the start; fromUser is true because a drag caused
                    // it.
                    seekBar.scrollBySlider(seekBar.getStartPixel() - seekBar.getCurrentPixel(),
                            true);
                }
            });
        }
        return super.onTouch(v, event);
    }

    @Override
    protected void onDrag(float deltaX, float deltaY) {
        if (deltaX != 0) {
            // The float delta is truncated to whole pixels, so a move of 0.7 px shifts nothing.
            seekBar.moveStartSlider((int) deltaX);
        }
    }
}
