/*
 * Declares what a popup implementation exposes: callback registration, a showing query, show and
 * hide hooks, expansion toggling and docking.
 */
package cn.m4399.operate.extension.fab;

interface FabActions {
    void setListener(FabPopups.ActionCallback listener);

    boolean isShowing();

    void onShow();

    void onHide2();

    void setExpanded(boolean expanded);

    void setCallbacks(FabPopups.Prompt onExpanded, FabPopups.DismissCallback onDismiss);

    void dock();

    void setCallback(FabPopups.Prompt onExpanded);
}
