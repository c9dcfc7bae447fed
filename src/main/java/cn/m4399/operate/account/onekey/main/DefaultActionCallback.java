package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.OneKeyAuthInfo;

import java.util.List;

/**
 * Used when the caller gives no account chooser: a multi-account answer fails the login instead
 * (see LoginExchanger).
 */
class DefaultActionCallback implements AccountActionCallback {

    @Override
    public void showAccounts(String maskedPhone, List<OneKeyAuthInfo> accounts) {
    }
}
