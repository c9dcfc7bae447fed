/*
 * Full-screen web page for submitting feedback, built on HtmlFullScreenFragment. Once its view
 * exists, it registers a JavaScript handler named "CommitComplaintsSuccess" whose success callback
 * finishes the hosting activity. It then sets up the navigation bar: the return button goes
 * through interceptBackPress, the title comes from resolveTitle, and two tool buttons either open
 * customer service or close everything and go back to the game.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {
    private void exitToGame() {
        Activity act = getActivity();
        // The liveness check keeps a destroyed or finishing activity from being broadcast from or
        // finished again.
        if (PackageChecker.isActivityAlive(act)) {
            CloseCenterHelper.sendCloseBroadcast(act);
            act.finish();
        }
    }

    /**
     * Opens the customer service page while the cached service switch is on.
     */
    private void openCustomerService() {
        // Reads the cached service config; the page opens only when its enabled flag is set,
        // otherwise the tap does nothing.
        ProviderConfig.ServiceInfo serviceInfo = SdkFacade.getInstance().getCachedData().serviceInfo;
        if (serviceInfo.enabled) {
            new HtmlFullScreenFragment54().open(getActivity(), serviceInfo.url, null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
        // The name is the global object the web page calls to report a successful submission.
        webView.addJsInterface(complaintsJSHandler, "CommitComplaintsSuccess");
        complaintsJSHandler.setListener(new ComplaintsJSHandler.Listener() {
            @Override
            public void onCommitSuccess() {
                // After a complaint is committed, the whole hosting activity is finished rather
                // than just this page.
                finishActivity();
            }
        });

        NavigationBar navigationBar = new NavigationBar(
                findView(ResHelper.getViewId("m4399_navigation_bar")));
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return button shares the base class's back handling instead of finishing
                // directly.
                interceptBackPress();
            }
        }).setTitle(resolveTitle())
                .bindToolClicks(ResHelper.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openCustomerService();
                                    }
                                }),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitToGame();
                                    }
                                }));
    }
}
