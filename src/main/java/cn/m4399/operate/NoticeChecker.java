/*
 * Shows the pending notice dialog and then chains into the VIP notice fetch. After
 * CouponStatus.prepare, the notice is fetched asynchronously; on success a dialog is shown. Its
 * dismissal both records the do-not-show-again choice and starts VipNoticeManager.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.support.AlResult;

public class NoticeChecker {
    private static final NoticeChecker INSTANCE = new NoticeChecker();

    private NoticeChecker() {
    }

    public static NoticeChecker getInstance() {
        return INSTANCE;
    }

    public void showNotice() {
        CouponStatus.prepare();

        NoticeService.fetch(new ResultCallback4<NoticeService.Notice>() {
            @Override
            public void onResult(AlResult<NoticeService.Notice> result) {
                if (result.success()) {
                    final NoticeService.Notice notice = result.data();

                    final NoticeDialog dialog = new NoticeDialog(
                            notice.title, notice.content
                    );
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The listener's argument is the NoticeDialog itself; the selected
                            // state of the checkbox image decides whether this notice id is
                            // suppressed later.
                            if (((ImageView) ((NoticeDialog) dialog).findViewById(
                                    ResHelper.getViewId("m4399_ope_id_cb_select_not_tip")
                            )).isSelected()) {
                                NoticeService.markNotShown(notice.id);
                            }

                            new VipNoticeManager().fetchNotice();
                        }
                    });
                    dialog.show();
                } else if (result.code() == 10605) {
                    new VipNoticeManager().fetchNotice();
                }
            }
        });
    }
}
