/*
 * Runs once per second on SuspensionView's timer. It formats elapsedSeconds into the view's time
 * label and redraws unless the view has stopped. When the counter reads 900, about 900 seconds
 * after the timer started, it posts a SuspensionFinishTask, then increments the counter.
 */
package cn.m4399.operate.video.record.sus;

import cn.m4399.operate.video.record.container.RecordContainer;

class SuspensionTickTask implements Runnable {
  final SuspensionView view;

  SuspensionTickTask(SuspensionView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.model.resources.label =
        (RecordContainer.getInstance().storage
            .formatDuration(view.elapsedSeconds * 1000L));
    if (!view.stopped) {
      view.postInvalidate();
    }

    if (view.elapsedSeconds == 900) {
      RecordContainer.getInstance().postDelayed(new SuspensionFinishTask(this), 0L);
    }
    view.elapsedSeconds += 1;
  }
}
