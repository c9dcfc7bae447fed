/*
 * Handles taps on the confirm button. It runs the current model's confirm action with a
 * PayResultCallback tied to this listener, then reports stat 114, ignoring taps that come within
 * 2000 ms of the previous one.
 */
package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.support.app.AbsActivity;

class PayClickListener implements View.OnClickListener {
    long lastClickTime;
    final ChannelFragment fragment;

    PayClickListener(ChannelFragment owner) {
        this.fragment = owner;
    }

    @Override
    public void onClick(View v) {
        // Prevent multi-click.
        long now = SystemClock.elapsedRealtime();
        // lastClickTime updates on every tap, including ignored ones. With taps at t, t+1.5 s and
        // t+3 s, both later taps are ignored because each gap is 1.5 s.
        if (now - lastClickTime > 2000) {
            AbsActivity host = (AbsActivity) fragment.getActivity();
            // payModel is read at tap time, so the action follows any channel change made by
            // onChannelSelected.
            fragment.payModel.getConfirmAction()
                             .onConfirm(host,
                                        fragment.payParams, new PayResultCallback(PayClickListener.this));

            StatsReporter.report(114);
        }
        lastClickTime = now;
    }
}
