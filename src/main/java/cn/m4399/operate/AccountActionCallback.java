package cn.m4399.operate;

import java.util.List;

/**
 * Asked when the number has several accounts: the user picks one of them.
 */
public interface AccountActionCallback {
    void showAccounts(String maskedPhone, List<OneKeyAuthInfo> accounts);
}
