/*
 * Plays a caller's video view fullscreen by starting OperateActivity with FullscreenVideoFragment,
 * which places the view inside a FullscreenDialog. Because the activity builds the fragment
 * itself, show() leaves the watcher, view and callback in the static pending field for the
 * fragment to read. The fragment tells the watcher when it is created and destroyed. Back presses
 * from the activity or from the dialog report AlResult.OK to the callback. The fragment is closed
 * through dismissFragment(), which dismisses the dialog and finishes the activity; onDestroy then
 * resets the static state so that a later show() can run.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.ActivityWatcher;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * 打开全屏视频播放器
 *
 * 打开全屏视频采用 Activity + Fragment 实现
 */
public class FullscreenVideo {

    /**
     * These are static because OperateActivity creates the fragment itself. They carry the view
     * and callback from show() across that launch.
     */
    @SuppressLint("StaticFieldLeak")
    private static PendingVideo pending;
    @SuppressLint("StaticFieldLeak")
    private static FullscreenVideoFragment fragment;

    /**
     * 全屏显示视频
     *
     * @param activity  父容器基于的 activity
     * @param watchable 全屏播放器主要用于监听 Activity 生命周期
     * @param view      待全屏播放的视频视图容器
     * @param callback  返回时收到 AlResult.OK 的回调
     */
    public static void show(
            @NonNull Activity activity, @NonNull ActivityWatcher watchable,
            @NonNull View view, @NonNull ResultCallback4<Void> callback) {
        // Ignored while a fullscreen video is already showing.
        if (null != fragment) {
            // A repeated call leaves pending untouched, so the running video keeps its callback;
            // the rejected caller is told nothing.
            return;
        }

        // Must be set before start(), because the fragment reads it in onCreate, while filling the
        // dialog and on back presses.
        pending = new PendingVideo(watchable, view, callback);
        AbsActivity
                .builder(activity, OperateActivity.class)
                .fragment(FullscreenVideoFragment.class)
                .start();
    }

    public static void dismissFragment() {
        // No-op when no fragment exists, such as before show() or after onDestroy.
        if (null != fragment) {
            fragment.dismiss();
        }
    }

    /**
     * 全屏播放器节点
     */
    public static class FullscreenVideoFragment extends AbsFragment {

        private FullscreenDialog dialog;

        public FullscreenVideoFragment() {
            // This is set on construction, so show() is refused from here until onDestroy clears
            // it.
            fragment = this;
        }

        @Override
        protected int layoutId() {
            return ResHelper.getLayoutId("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (pending != null) {
                // Hands the host activity to the watcher, paired with onActivityDestroy in
                // onDestroy.
                pending.target.onActivityCreate(hostActivity());
            }
        }

        @Override
        protected void initViews() {
            showDialog();
        }

        public void showDialog() {
            dialog = new FullscreenDialog(hostActivity()) {
                @Override
                protected void fillContainer(@NonNull FrameLayout container) {
                    if (pending != null) {
                        // Precondition: the caller's view must have no parent, since addView
                        // throws IllegalStateException otherwise.
                        container.addView(pending.container);
                    }
                }

                @Override
                protected void onBackClick() {
                    if (pending != null) {
                        // Only reports AlResult.OK; this override closes nothing itself.
                        pending.callback.onResult(AlResult.OK);
                    }
                }
            };
            dialog.show();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // dismiss() may already have closed the dialog and set it to null, in which case this
            // step is skipped.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (pending != null) {
                // Must run before pending is cleared below, or the watcher would miss the destroy
                // notice.
                pending.target.onActivityDestroy(hostActivity());
            }

            // Clearing both lets the next show() through and drops the held view and callback.
            pending = null;
            fragment = null;
        }

        @Override
        public boolean interceptBackPress() {
            if (pending != null) {
                pending.callback.onResult(AlResult.OK);
            }
            // Returns true after reporting AlResult.OK, the same report the dialog's back button
            // makes.
            return true;
        }

        @Override
        public void dismiss() {
            // Cleared here so that onDestroy, which follows finishActivity(), finds null and does
            // not dismiss it again.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            finishActivity();
        }
    }

    /**
     * Carries what show() received until the fragment uses it; all three fields are required
     * non-null.
     */
    private static class PendingVideo {

        final ActivityWatcher target;
        final View container;
        final ResultCallback4<Void> callback;

        public PendingVideo(
                @NonNull ActivityWatcher target,
                @NonNull View container, @NonNull ResultCallback4<Void> callback) {
            this.target = target;
            this.container = container;
            this.callback = callback;
        }
    }
}
