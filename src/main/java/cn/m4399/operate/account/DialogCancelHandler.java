package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.OneKeyAuthInfo;

import java.util.List;

/**
 * Shows the accounts of a number with several; cancelling the list ends the login (code 18).
 */
class DialogCancelHandler implements AccountActionCallback {
    final OneKeyLogin owner;
    final Activity activity;

    DialogCancelHandler(OneKeyLogin owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void showAccounts(String maskedPhone, List<OneKeyAuthInfo> accounts) {
        LoginAccountDialog dialog = new LoginAccountDialog(activity, maskedPhone, accounts);
        dialog.setOnCancelListener(owner.new DialogCancelListener(this));
        dialog.show();
    }
}
