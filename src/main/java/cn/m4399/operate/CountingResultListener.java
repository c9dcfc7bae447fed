/*
 * Collects a fixed number of part results into one onResult call: after the last part it reports 0
 * with "success" when none failed, else 3 with the last failure's message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public abstract class CountingResultListener implements OpeResultListener {
    String lastMessage;
    int remaining;
    int failures;

    public CountingResultListener(int count) {
        remaining = count;
    }

    public void onPartResult(AlResult<?> result) {
        remaining--;

        if (!result.success()) {
            failures++;
            lastMessage = result.message();
        }

        if (remaining == 0) {
            if (failures == 0)
                onResult(0, "success");
            else
                onResult(3, lastMessage);
        }
    }
}
