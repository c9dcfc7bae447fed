/*
 * Callback contract with a session-update hook and result methods for several response types, each
 * with a payload map. It also has lifecycle hooks for start, finish, reset and stop, plus a status
 * getter and setters for enabled and loading.
 */
package cn.m4399.operate.anti.heartbeat;

import cn.m4399.operate.CheckDialogInfo;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.NoticeModel;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVPopupInfo;

import java.util.Map;

/**
 * A general callback.
 */
interface OperateCallback {

    void onSessionUpdate(Map<String, Object> payload);

    void onAccountResult(DialogInfo result, Map<String, Object> payload);

    /**
     * Besides the dialog info and payload, this result carries a countdown config and an int
     * fvStatus.
     */
    void onRequestResult(DialogInfo result, Map<String, Object> payload,
                         PopupConfigResponse.CountdownConfig config, int fvStatus);

    void onPayResult(CheckDialogInfo result, Map<String, Object> payload);

    void onProfileResult(NoticeModel result, Map<String, Object> payload);

    void onOrderResult(PageConfig result, Map<String, Object> payload);

    void onEventResult(PopupInfo result, Map<String, Object> payload);

    void onBriefResult(FVPopupInfo result, Map<String, Object> payload);

    void onDetailResult(FVDialogInfo result, Map<String, Object> payload);

    int getStatus();

    void setEnabled(boolean enabled);

    void setLoading(boolean loading);

    void onStart();

    void onFinish();

    void onReset();

    void onStop();

}
