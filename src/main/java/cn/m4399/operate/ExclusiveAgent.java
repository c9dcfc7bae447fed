package cn.m4399.operate;

/**
 * The exclusive facade's listener types, see {@link OperateFacade}.
 */
public class ExclusiveAgent {

    public interface OnInitGlobalListener {
        void onInitFinished();
    }
}
