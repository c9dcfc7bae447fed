/*
 * Single entry point for friend queries and for follow, unfollow and invite actions, each handed
 * to its own api object. Every call first runs checkParams, which needs a listener, a non-empty
 * parameter, a ready session and a logged-in user. If a check fails, the call only logs and the
 * listener is never called. invite also needs a live host activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.ChainedMap;

public class FriendshipManager {
    public static FriendshipManager getInstance() {
        return instance;
    }

    private static final FriendshipManager instance = new FriendshipManager();

    private final FriendshipApi<FriendshipModel> friendsCache = new FriendshipApi<>();
    private final FriendDetailApi friendDetailApi = new FriendDetailApi();
    private final FriendService followApi = new FriendService();
    private final FriendInvite inviteApi = new FriendInvite();

    /**
     * Returns false when any check fails. Each failure logs a line, except a session that is not
     * ready, which returns false silently.
     */
    private <T> boolean checkParams(OpeDataListener<T> listener, String params) {
        if (listener == null) {
            Log.e(SdkFacade.TAG, "OpeDataListener listener cannot be null");
            return false;
        }

        if (TextUtils.isEmpty(params)) {
            Log.e(SdkFacade.TAG, "Param error");
            return false;
        }

        // Login state is checked only once the session guard reports ready.
        if (SessionGuard.isReady()) {
            boolean valid = SdkFacade.getInstance().isLoggedIn();
            if (!valid) {
                Log.e(SdkFacade.TAG, SdkFacade.TAG + " User not Valid");
            }
            return valid;
        }
        return false;
    }

    public void queryFriends(int src, int page, OpeDataListener<FriendshipModel> listener) {
        // src is an int, so the text is never empty and only the listener and login checks can
        // reject this call. For example, src 2 becomes "2".
        String type = String.valueOf(src);
        if (!checkParams(listener, type)) {
            return;
        }
        // Unlike type, page is put into the request map as an int, not as text.
        ChainedMap params = new ChainedMap<>().chain("type", type).chain("page", page);
        friendsCache.fetchList(params, listener);
    }

    public void queryFriendDetail(String param, OpeDataListener<FriendshipModel> listener) {
        if (checkParams(listener, param)) {
            friendDetailApi.fetch(param, listener);
        }
    }

    public void unfollow(String param, OpeDataListener<Void> listener) {
        if (checkParams(listener, param)) {
            followApi.unfollow(param, listener);
        }
    }

    public void follow(String param, OpeDataListener<Void> listener) {
        if (checkParams(listener, param)) {
            followApi.follow(param, listener);
        }
    }

    public void invite(Activity host, String param, OpeDataListener<Void> listener) {
        // A null or finishing host ends the call with a log line before any parameter check, so
        // the listener gets no callback.
        if (!PackageChecker.isActivityAlive(host)) {
            Log.e(SdkFacade.TAG, "Activity not valid");
        } else if (checkParams(listener, param)) {
            inviteApi.invite(host, param, listener);
        }
    }
}
