/*
 * Confirm action for the complaint-message prompt. It reports a stat event and opens the complaint
 * list, passing the message id so that it is stored as seen.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.StatsReporter;

class MessageActionCallback implements FabPopups.DismissCallback {
    final MessageCallback callback;
    final String id;

    MessageActionCallback(MessageCallback messageCallback, String msgId) {
        callback = messageCallback;
        id = msgId;
    }

    @Override
    public void onConfirm() {
        StatsReporter.report(3);
        callback.controller.showComplaint(id);
    }

}
