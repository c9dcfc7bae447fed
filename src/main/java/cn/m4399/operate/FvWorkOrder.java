package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * Holds a work order's fixed uid and order number plus an optional passthrough string set
 * afterwards through chained setPassthrough calls.
 */
public class FvWorkOrder {
    public final String uid;
    public final String orderNo;
    private String passthrough;

    public FvWorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public String getPassthrough() {
        // A null or unset passthrough reads as an empty JSON object string, while toString prints
        // the raw field, so it shows null there.
        return passthrough == null ? "{}" : passthrough;
    }

    public FvWorkOrder setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
