/*
 * copyFrom reads the user id, access token, refresh token and registered flag from any LoginResult
 * into a new instance of this subclass, whose overridden getters return those stored fields
 * instead of whatever the parent getters compute.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginResult;

/**
 * Account authorization copied from a {@link LoginResult}.
 */
public final class CopiedAuthInfo extends LoginResult {

    public static CopiedAuthInfo copyFrom(LoginResult source) {
        final CopiedAuthInfo info = new CopiedAuthInfo();
        info.userId = source.getUserId();
        info.accessToken = source.getAccessToken();
        info.refreshToken = source.getRefreshToken();
        info.registered = source.isRegistered();

        return info;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }
}
