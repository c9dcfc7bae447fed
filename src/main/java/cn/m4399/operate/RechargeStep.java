package cn.m4399.operate;

/**
 * One step of finding out how a recharge ended; the listener gets the step's code and message.
 */
public interface RechargeStep {
    void execute(OpeResultListener listener);
}
