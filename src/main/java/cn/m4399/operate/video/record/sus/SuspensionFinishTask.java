/*
 * Reports result 5 with an empty message to SuspensionManager, then calls finishRecording on the
 * tick task's view.
 */
package cn.m4399.operate.video.record.sus;

class SuspensionFinishTask implements Runnable {
  final SuspensionTickTask tickTask;

  SuspensionFinishTask(SuspensionTickTask task) {
    tickTask = task;
  }

  @Override
  public void run() {
    SuspensionManager.getInstance().onResult(5, "");
    tickTask.view.finishRecording();
  }
}
