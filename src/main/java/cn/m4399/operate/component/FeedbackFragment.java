/*
 * Full-screen web page for submitting a complaint, opened through show. show records the
 * full-screen flag and asks ComplaintHelper for the complaint page. Its callback then starts this
 * fragment in OperateActivity with the returned title and URL. Once the view exists, the page can
 * close the activity through a JavaScript bridge, and the navigation bar offers back, customer
 * service and return-to-game actions. In portrait when not full screen, onCreate and onFinish both
 * apply the bottom slide animations.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * fullScreen is static. show sets it before the fragment exists, and onCreate, isFullscreen and
 * onFinish read it, so a later show call also changes it for any live instance.
 */
public class FeedbackFragment extends HtmlFullScreenFragment {
    private static boolean fullScreen;

    /**
     * The complaint info is read straight from result.data(), and the entry URL gets the SDK
     * version appended as sdk_version. Full screen uses the platform full-screen theme; otherwise
     * the translucent operate theme is used.
     */
    public static void show(final Activity activity, boolean fs) {
        fullScreen = fs;

        ComplaintHelper.fetchComplaintPage(activity, "complaintAdd",
                new ResultCallback4<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintHelper.ComplaintInfo> result) {
                        ComplaintHelper.ComplaintInfo complaint = result.data();

                        HtmlFragment.Builder builder = HtmlFragment
                                .newBuilder()
                                .setFragmentClass(FeedbackFragment.class)
                                .setTitle(complaint.title)
                                .setEntryUrl(UrlBuilder.appendParams(complaint.url, "sdk_version=" + SdkFacade.getSdkVersion()));
                        builder.startInContainer(activity,
                                fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent"),
                                OperateActivity.class);
                    }
                });

    }

    /**
     * The close broadcast is sent only while the fragment is attached, but the activity is
     * finished in either case.
     */
    private void closeToGame() {
        if (getActivity() != null) {
            CloseCenterHelper.sendCloseBroadcast(getActivity());
        }
        finishActivity();
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Uses the same slide-in and slide-out pair that onFinish applies.
        if (getActivity() != null &&
                OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            // 设置 activity 的进入、退出动画
            getActivity().overridePendingTransition(
                    ResHelper.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResHelper.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // The page calls the CommitComplaintsSuccess bridge after a successful submit, and the
        // listener set below then finishes the activity.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        makeTranslucent(getActivity());
        jsHandler.setListener(new ComplaintsJSHandler.Listener() {
            @Override
            public void onCommitSuccess() {
                finishActivity();
            }
        });

        // Back goes through interceptBackPress rather than finishing directly.
        new NavigationBar(findView(ResHelper.getViewId("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        interceptBackPress();
                    }
                })
                .setTitle(resolveTitle())
                .bindToolClicks(ResHelper.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ProviderConfig.ServiceInfo serviceInfo = SdkFacade.getInstance()
                                                .getCachedData()
                                                .serviceInfo;
                                        // Does nothing while the cached service info is disabled.
                                        // Otherwise the URL decides the fragment: one containing
                                        // the prefix tested below opens CustomerServiceFragment
                                        // and any other opens CustomerServiceFragment54, both with
                                        // the same title and hosted in OperateActivity.
                                        if (!serviceInfo.enabled) {
                                            return;
                                        }
                                        final String url = serviceInfo.url;

                                        HtmlFragment.Builder builder = HtmlFullScreenFragment54.builder();
                                        if (url.contains("https://m.service-api.example/openapiv2/")) {
                                            builder.setFragmentClass(CustomerServiceFragment.class)
                                                    .setTitleRes(ResHelper.getStringId("m4399_ope_index_customer_service_web_title"))
                                                    .setEntryUrl(url)
                                                    .startIn(getActivity(), OperateActivity.class);
                                        } else {
                                            builder.setFragmentClass(CustomerServiceFragment54.class)
                                                    .setTitleRes(ResHelper.getStringId("m4399_ope_index_customer_service_web_title"))
                                                    .setEntryUrl(url)
                                                    .startIn(getActivity(), OperateActivity.class);
                                        }
                                    }
                                }),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeToGame();
                                    }
                                }));

        // Tapping the parent layout outside the page also closes back to the game.
        findView(ResHelper.getViewId("m4399_ope_id_rl_parent"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeToGame();
                    }
                });

        // CloseCenterHelper adjusts the parent layout according to the full-screen flag.
        CloseCenterHelper.applyLayout(getActivity(),
                findView(ResHelper.getViewId("m4399_ope_id_rl_parent")),
                fullScreen);
    }

    /**
     * Reads the static flag, so it reflects the most recent show call.
     */
    @Override
    protected boolean isFullscreen() {
        return fullScreen;
    }

    @Override
    public void onFinish() {
        // The animations are applied after super.onFinish has run.
        super.onFinish();

        if (getActivity() != null &&
                OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(
                    ResHelper.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResHelper.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }
    }
}
