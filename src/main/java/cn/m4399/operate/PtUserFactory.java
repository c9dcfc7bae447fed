/*
 * Returns the logged-in account as a PtUser built from the cached user and config, or an empty
 * PtUser when nobody is logged in.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

public class PtUserFactory {
    @NonNull
    public static PtUser currentPtUser() {
        final SdkFacade facade = SdkFacade.getInstance();
        if (!facade.isLoggedIn()) {
            return new PtUser();
        }

        ProviderConfig providerConfig = facade.getCachedData();
        UserModel userModel = facade.getUser();
        // Rewrite the avatar url with the configured replacement.
        String original = userModel.avatar.replace(providerConfig.avatarRule.replaceFrom, providerConfig.avatarRule.replaceTo);
        return new PtUser(userModel.uid, userModel.nick, original);
    }
}
