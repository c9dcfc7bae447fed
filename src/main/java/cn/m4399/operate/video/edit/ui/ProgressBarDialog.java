/*
 * Action dialog that shows a progress bar with a percent label. Max and progress live in fields so
 * they can be set before the views exist; initViews finds the bar and pushes both values and the
 * label once, and afterwards each setter updates the bar and recomputes the text.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private int max = 100;
    private int progress = 0;
    private ProgressBar progressBar;

    public ProgressBarDialog(@NonNull Activity activity, AbsDialog.DialogParams params) {
        super(activity, params);
    }

    /**
     * The null check lets setMax and setProgress be called before initViews has found the bar.
     */
    private void updateMax() {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    private void updateProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void updateText() {
        // A zero max shows 100 percent instead of dividing by zero; otherwise progress 37 of max
        // 80 gives round(46.25) = 46, shown as "46%".
        int percent = max == 0 ? 100 : Math.round(100f * progress / max);
        setText(ResHelper.getViewId("m4399_ope_id_tv_progress"),
                new StringBuilder().append(String.format(Locale.CHINA, "%d", percent)).append("%")
                        .toString());
    }

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findViewById(ResHelper.getViewId("m4399_ope_id_pb_progress"));

        // Applies values that were set before the views existed.
        updateMax();
        updateProgress();
        updateText();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;

        updateMax();
        updateText();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;

        updateProgress();
        updateText();
    }
}
