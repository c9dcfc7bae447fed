/*
 * Owns the single floating recording control and routes its results to RecordContainer. show
 * builds a SuspensionView and a BubbleTip for the live activity, attaches them, and registers with
 * SdkFacade as an observer. detach undoes these steps and clears the view, so a non-null
 * suspensionView marks an active session. Taps on the view return through onResult as an ACTION_*
 * code with a string payload. Each code maps to a RecordContainer call, and some also show a
 * dialog or a toast. A UserModel notification from SdkFacade interrupts the recording.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * 悬浮小窗管理。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionManager implements WindowSuspensionView.ActionListener, Observer {
    /**
     * Singleton. suspensionView is non-null only between show and detach; bubbleTip is created
     * together with it.
     */
    private static final SuspensionManager INSTANCE = new SuspensionManager();
    /**
     * Action codes that arrive in onResult as the result code from WindowSuspensionView.runAction;
     * what the payload means depends on the code.
     */
    static final int ACTION_FINISH = 1;
    static final int ACTION_CLIP = 2;
    static final int ACTION_CONFIRM = 3;
    static final int ACTION_HIDE = 4;
    static final int ACTION_INTERRUPT = 5;
    private WindowSuspensionView suspensionView;
    private BubbleTip bubbleTip;

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The close broadcast and fab visibility are updated even when the view is already attached;
     * only the tip and the show call are skipped then. Requires suspensionView and bubbleTip to be
     * non-null.
     */
    private void attach(boolean tip) {
        CloseCenterHelper.sendCloseBroadcast(SdkFacade.getInstance().getActivity());
        SdkFacade.getInstance().getFabController()
                .setSourceVisible(FabController.ShowSource.RECORD);

        if (suspensionView.isAttached()) return;

        if (tip) {
            bubbleTip.showTip();
        }

        suspensionView.setListener(this);
        suspensionView.show();
    }

    /**
     * Can be called with no view, in which case only the fab notification happens. The listener is
     * cleared before detaching so that no later result reaches this manager, and the observer is
     * removed only when a view existed.
     */
    private void detach() {
        SdkFacade.getInstance().getFabController()
                .onSourceDismissed(FabController.ShowSource.RECORD);

        if (suspensionView != null) {
            suspensionView.setListener(null);
            suspensionView.detach();
            bubbleTip.hide();
            suspensionView = null;

            SdkFacade.getInstance().deleteObserver(this);
        }
    }

    /**
     * The path goes into the title as HTML inside a colored font tag. The negative button
     * dismisses and then opens the video editor with the storage's existing video path and a new
     * output path.
     */
    private void showConfirmDialog(Activity activity, String path) {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity, new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .layout(ResHelper.getLayoutId("m4399_record_sus_confirm_success_dialog"))
                .title(Html.fromHtml(ResHelper.getFormattedStringById(
                        ResHelper.getStringId("m4399_record_suspension_dialog_title"),
                        "<font color='#27c089'>" + path + "</font>")))
                .positiveButton(
                        ResHelper.getStringId("m4399_record_suspension_dialog_btn_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .negativeButton(
                        ResHelper.getStringId("m4399_record_suspension_dialog_btn_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 调用视频编辑
                                VideoEditor.openEditor(
                                        SdkFacade.getInstance().getActivity(),
                                        SuspensionManager.this.getRecordController().storage.obtainVideoPath(false),
                                        SuspensionManager.this.getRecordController().storage.newVideoPath());
                            }
                        }),
                ResHelper.getStringId("m4399_record_suspension_dialog_msg_save"));

        dialog.show();
    }

    /**
     * With no view yet, a view is built only if the activity is alive, and detach() first clears
     * fab state left from a previous session. shouldRotate sets the view's starting animation and
     * also whether the bubble tip is offered. If a view already exists, the call only restarts
     * rotation or resets the view.
     */
    public void show(boolean shouldRotate) {
        if (suspensionView == null) {
            Activity activity = SdkFacade.getInstance().getActivity();
            if (PackageChecker.isActivityAlive(activity)) {
                detach();
                SuspensionView.SuspensionModel model = new SuspensionView.SuspensionModel();
                suspensionView = new SuspensionView(activity, model, shouldRotate).create();
                bubbleTip = new BubbleTip(activity);
            }

            // Dead activity: nothing is attached and no observer is registered.
            if (suspensionView == null) return;
            attach(shouldRotate);

            SdkFacade.getInstance().addObserver(this);
        } else {
            if (shouldRotate) {
                suspensionView.startRotation();
            } else {
                suspensionView.reset();
            }
        }
    }

    /**
     * Marks the recorder stopped before tearing down the window.
     */
    public void stop() {
        getRecordController().markStopped();
        detach();
    }

    public boolean isShowing() {
        return suspensionView != null && suspensionView.isAttached();
    }

    /**
     * ext is passed to startClip for CLIP, shown as the saved path for CONFIRM, and compared with
     * "true" for FINISH.
     */
    @Override
    public void onResult(int action, String ext) {
        RecordContainer ctx = getRecordController();
        Activity activity = SdkFacade.getInstance().getActivity();

        switch (action) {
            case ACTION_CLIP:
                ClipSuccessDialog.showDelayed(activity);
                ctx.startClip(activity, ext);
                break;
            case ACTION_CONFIRM:
                showConfirmDialog(activity, ext);
                ctx.stop(activity, false);
                break;
            case ACTION_FINISH:
                // Any other payload, including null, skips the stop but still detaches and reports
                // the finish.
                if ("true".equals(ext)) {
                    ctx.stop(activity, true);
                }
                detach();
                ctx.onFinished(activity);
                break;
            case ACTION_INTERRUPT:
                ToastUtils.show(ResHelper.getStringId("m4399_record_suspension_interrupt_save"));
                ctx.stop(activity, false);
                break;
            case ACTION_HIDE:
                ctx.prepare(activity, false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss() {
        // The bubble is touched only while a view exists, because bubbleTip is created together
        // with it.
        if (suspensionView != null) {
            bubbleTip.hide();
        }
    }

    // Notify the recorder when the user model changes.
    @Override
    public void update(Observable o, Object arg) {
        // Any notification whose argument is a UserModel interrupts the recording.
        if (arg instanceof UserModel) {
            getRecordController().interruptRecording(SdkFacade.getInstance().getActivity());
        }
    }

    public RecordContainer getRecordController() {
        return RecordContainer.getInstance();
    }

    /**
     * Action dialog whose body text comes from a string resource id resolved in the constructor;
     * the close icon dismisses it.
     */
    private static class ConfirmDialog2 extends ActionDialog {
        private final CharSequence message;

        public ConfirmDialog2(Activity activity, AbsDialog.DialogParams lp, int message) {
            super(activity, lp);
            this.message = activity.getString(message);
        }

        @Override
        protected void initViews() {
            TextView tip = (TextView) findViewById(ResHelper.getViewId("m4399_component_stub_msg_view"));
            tip.setText(message);

            setOnClick(ResHelper.getViewId("m4399_ope_id_iv_close"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
        }
    }
}
