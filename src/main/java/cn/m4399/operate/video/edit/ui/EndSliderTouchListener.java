/*
 * Drag handler for the end handle of the crop seek bar: each horizontal move resizes the slider's
 * right edge through resizeEndSlider, and on release the track scrolls so the current position
 * lands on the end of the selection.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.MotionEvent;
import android.view.View;

class EndSliderTouchListener extends VideoEditSeekBarView.DragTouchListener {
    final VideoEditSeekBarView seekBar;

    EndSliderTouchListener(VideoEditSeekBarView seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keeps the scroll view from taking over the gesture, so dragging the handle does not also
        // scroll the track.
        seekBar.scrollView.requestDisallowInterceptTouchEvent(true);

        // On release, move the current position to the end slider.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            seekBar.post(new Runnable() {
                @Override public void run() {
                    // The difference between end and current pixel is the scroll that puts the
                    // current position on the end; fromUser is true because a drag caused it.
                    seekBar.scrollBySlider(seekBar.getEndPixel() - seekBar.getCurrentPixel(), true);
                }
            });
        }
        return super.onTouch(v, event);
    }

    @Override
    protected void onDrag(float deltaX, float deltaY) {
        if (deltaX != 0) {
            seekBar.resizeEndSlider((int) deltaX);
        }
    }
}
