/*
 * Posts a repeating five-second task that passes !isExpired() from SdkFacade to its owner's
 * setLoading; stop cancels every task on its runner.
 */
package cn.m4399.operate.anti.heartbeat;

import cn.m4399.operate.provider.SdkFacade;

class Heartbeat {

    private final static int TICK_SECONDS = 5;

    private final OperateCallback owner;
    private final DelayedTaskRunner timer = new DelayedTaskRunner();

    Heartbeat(OperateCallback owner) {
        this.owner = owner;
    }

    void start() {
        timer.postRepeating(tickTask, TICK_SECONDS * 1000);
    }

    void stop() {
        timer.cancelAll();
    }

    /**
     * 心跳任务，每 5 秒通知一次回调当前是否未过期
     */
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            owner.setLoading(!SdkFacade.getInstance().isExpired());
        }
    };
}
