/*
 * Viewless fragment that sends the user elsewhere through a router intent with routerUrl
 * gamedetail/activity, then reports the comment outcome. If nothing can take the intent, it closes
 * and hands off to GameLauncher.launchGameUrl with an ask message. When the launched activity
 * returns, versions at or above MIN_ROUTER_VERSION have the comment holder's checkState decide OK
 * or BAD. Older versions are reported as OK without a check. Either way the result goes to
 * SdkFacade.voidCallback, which CommentDialog installs.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

public class CommentFragment extends OperateFragment {
    private static final String MIN_ROUTER_VERSION = "6.7.0.0";

    private void openGameBox() {
        // Pinning the package keeps any other app from handling this action.
        final Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        final SdkFacade sdk = SdkFacade.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", sdk.getCachedData().game.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", sdk.getUser().uid);
        intent.putExtra("client_id", sdk.getCachedData().game.clientId);
        intent.putExtra("access_token", sdk.getUser().accessToken);
        intent.putExtra("device_id", sdk.getDeviceId());

        // This activity closes before the fallback, so the fallback uses the SDK's activity as its
        // context.
        if (!PackageChecker.canResolveIntent(intent)) {
            finishActivity();
            new GameLauncher().launchGameUrl(
                    SdkFacade.getInstance().getActivity(),
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_game_box_down_msg_ask")),
                    false,
                    ResHelper.getStringId("m4399_ope_comment_trace")
            );
            return;
        }

        // The trace extra is added only once the intent is known to resolve.
        intent.putExtra(
                "intent_external_trace",
                new StatKeyBuilder()
                        .appendSegment(getString(ResHelper.getStringId("m4399_ope_comment_trace")))
                        .build()
        );

        Logger2.infoFormat(
                "Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(),
                intent.getExtras()
        );

        // The request code is not checked in onActivityResult, so any return triggers the report.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGameBox();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No view is made; the fragment works only through the launched intent and its result.
        return null;
    }

    @Override
    protected int layoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ActionRouter.compareVersion(AppUtils.fetchGameCenterVersionName(), MIN_ROUTER_VERSION) >= 0) {
            SdkFacade.getInstance().commentHolder.checkState(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    SdkFacade.getInstance().voidCallback.onResult(result.success() ? AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            SdkFacade.getInstance().voidCallback.onResult(AlResult.OK);
        }

        // Closes on every return, after the callback has been called or, for newer versions, after
        // checkState has been started.
        finishActivity();
    }
}
