/*
 * Runs the login either through GameBoxOauth or, when that route is unavailable, by rebuilding the
 * SDK context and reporting a failure. In onCreate, a non-null config whose cached global data has
 * launchGamebox set hands the oauth action from the arguments to GameBoxOauth and leaves the
 * fragment open; the activity result that follows is forwarded to the same GameBoxOauth in
 * onActivityResult. In every other case, AppContext is re-initialized, a broken-state toast is
 * shown, AccountLoginManager receives a failed result and the fragment finishes. The fragment has
 * no layout or view of its own.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

public class GameBoxFragment extends OperateFragment {
    /**
     * Held for the fragment's lifetime, so the result arriving in onActivityResult reaches the
     * same instance that started the flow in onCreate.
     */
    private final GameBoxOauth oauthLogin = new GameBoxOauth();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null config skips the launch check and goes straight to the failure path below, where
        // the game key is set to null.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config != null) {
            try {
                // An exception thrown while reading the cached data is printed and ends onCreate,
                // with nothing started and no result reported.
                if (SdkFacade.getInstance().getCachedData().sdkGlobal.launchGamebox) {
                    Bundle bundle = getArguments();
                    if (bundle == null) {
                        Logger2.debugValue("GameBoxFragment onCreate getArguments is null");
                    } else {
                        // The action comes from the arguments under the relay key and falls back
                        // to the default oauth action when the key is absent.
                        oauthLogin.startGameBox(this,
                                bundle.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                                        "com.m4399.gamecenter.action.OAUTH"));
                    }
                    // Returning here leaves the fragment open and waiting for onActivityResult.
                    // This also happens when the arguments are missing, in which case only a debug
                    // line is logged.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // Without a context the settings cannot be built, so the method returns without
            // reporting any result.
            if (getContext() == null) {
                Logger2.debugValue("GameBoxFragment onCreate getContext is null");
                return;
            }
            // 游戏大厅不可用时重新初始化 SDK 环境并返回错误
            AppContext.Settings2 settings = new AppContext.Settings2(getContext().getApplicationContext());
            // Settings are rebuilt in full so that AppContext.init can restore the SDK
            // environment. Each setter returns the settings object, which is why the calls chain.
            settings.setGameKey(config == null ? null : config.getGameKey())
                    .setPackageName(SdkFacade.sdkPackage)
                    .setAppName(ResHelper.getString(ResHelper.getStringId("m4399_ope_init_prompt_sdk_name")))
                    .setSdkVersion(SdkFacade.getSdkVersion()).setBuildType("release").setModule("operate")
                    .setThemeId(16973834)
                    .setEnterAnim(ResHelper.getAnimId("m4399_ope_support_slide_in_right"))
                    .setExitAnim(ResHelper.getAnimId("m4399_ope_support_slide_out_left"))
                    .setPopEnterAnim(ResHelper.getAnimId("m4399_ope_support_slide_in_left"))
                    .setPopExitAnim(ResHelper.getAnimId("m4399_ope_support_slide_out_right"))
                    .setAnimStyle(ResHelper.getStyleId("m4399.Anim.Slide"))
                    .setCompatNotch(config != null && config.compatNotch()).setStatusBarImmersive(
                            true);
            AppContext.init(settings);

            // The user sees the broken-state message, and the pending login is told it failed with
            // code 5 and that same message before the fragment closes.
            ToastUtils.show(ResHelper.getStringId("m4399_error_broken_state"));
            AccountLoginManager.getInstance()
                    .onOauthResult(new AlResult<OauthModel>(5,
                            false,
                            ResHelper.getStringId("m4399_error_broken_state")));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int layoutId() {
        // A layout id of zero, together with an empty initViews and a null view from onCreateView,
        // means the fragment draws nothing. It only starts the flow and receives its result.
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on with the host activity, and GameBoxOauth decides what
        // to do with it.
        oauthLogin.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
