package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;

/**
 * One face-verify step sent to the stats host, tagged with its order. A started step is sent at
 * once; the next step reported carries the milliseconds since the last start.
 */
class FaceVerifyEvent {
    private static long startTime;
    private final ChainedMap<String, String> params = new ChainedMap<>();

    static FaceVerifyEvent of(String action, FvWorkOrder order) {
        FaceVerifyEvent event = new FaceVerifyEvent();
        event.params.chain("action", action);
        // A check asked for through OperateFacade2.request has no order before the first login.
        if (order != null) {
            event.params.chain("uid", order.uid).chain("orderNo", order.orderNo);
        }
        return event;
    }

    FaceVerifyEvent with(Map<String, String> more) {
        params.putAll(more);
        return this;
    }

    FaceVerifyEvent withResult(AlResult<?> result) {
        params.chain("code", String.valueOf(result.code()))
                .chain("message", result.message());
        return this;
    }

    void start() {
        startTime = System.currentTimeMillis();
        report();
    }

    void report() {
        params.chain("elapsed", String.valueOf(System.currentTimeMillis() - startTime));
        StatSender.send(params);
    }
}
