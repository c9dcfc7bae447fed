/*
 * Sends a friend invitation to a uid, but only after checking that the game center app is
 * installed and at least version 7.4.0.0. The post carries the game key, the user's state and the
 * target uid, and the server reply reaches the callback through ResponseAdapter.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class FriendInvite {
    private static final String INVITE_URL = "https://m.gameapi.example/openapiv2/friend-invite.html";
    private static final String MIN_VERSION = "7.4.0.0";

    /**
     * Missing app gives a toast and false; an installed version that compareVersion ranks below
     * MIN_VERSION opens the game box launcher instead and also gives false.
     */
    private boolean canInvite(Activity activity) {
        if (!PackageChecker.isGameCenterInstalled()) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_game_box_down_msg_invite"));
            return false;
        } else if (ActionRouter.compareVersion(AppUtils.fetchGameCenterVersionName(), MIN_VERSION)
                < 0) {
            new GameLauncher()
                    .launchGameBox(activity, true,
                            ResHelper.getStringId("m4399_ope_game_box_from_friend"));
            return false;
        } else {
            return true;
        }
    }

    public void invite(Activity activity, String uid, final ResultCallback5<Void> callback) {
        // When canInvite fails the callback is never called; the toast or the launched game box is
        // the only response.
        if (canInvite(activity)) {
            Map<String, String> params = new HashMap<>();
            params.put("game_key", SdkFacade.getInstance().getCachedData().gameKey);
            params.put("state", SdkFacade.getInstance().getUser().state);
            params.put("to_uid", uid);

            HttpRequestBuilder.post().setUrl(INVITE_URL).addBodyParams(params)
                    .executeAsync(ApiResponse.class, ResponseAdapter.adapt(callback));
        }
    }
}
