/*
 * Shows the finished recordings and opens the drafts page. It reuses the base list with type 0
 * records and the plain item holder, and adds a drafts button next to edit. That button's state is
 * refreshed after every adapter change, through a data set observer, and 800 ms after each resume.
 * Leaving through interceptBackPress restores the configured orientation and finishes the whole
 * activity.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageRecord;

/**
 * My video list fragment.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends RecordListFragment {

    /**
     * @return The id of the R.layout 'm4399_record_list_my_video_fragment'
     */
    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_record_list_my_video_fragment");
    }

    /**
     * Init view.
     */
    @Override
    protected void initViews() {
        super.initViews();
        new NavigationBar(rootView)
                .setTitle(ResHelper.getStringId("m4399_record_menu_my_video"))
                .bindToolClicks(ResHelper.getLayoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setEditMode(true);
                                        // Hides the drafts button while edit mode is on and shows
                                        // it again once the toggle turns edit mode off.
                                        setInvisibleUnless(
                                                ResHelper.getViewId("m4399_record_id_nav_tv_drafts"),
                                                !editMode);
                                    }
                                }),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_record_id_nav_tv_drafts"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pushFragment(new DraftsFragment(), true);
                                    }
                                }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The return arrow shares the orientation restore and the activity finish
                        // with interceptBackPress.
                        interceptBackPress();
                    }
                });
        // Any notifyDataSetChanged, such as after a delete or after the resume re-check,
        // re-evaluates the drafts button.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshState();
            }
        });

        updateNavItem(videos.size(), ResHelper.getViewId("m4399_record_id_nav_tv_edit"));
    }

    /**
     * Refresh the drafts navigation item shortly after resuming.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Uses an 800 ms delay, the same delay the base fragment uses for its own resume re-check,
        // so the drafts button reflects storage after returning to this page.
        getVideoContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        }, 800);
    }

    @Override
    public boolean interceptBackPress() {
        // Resume original orientation.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // Returning true marks the back press as handled, since the activity is already finishing.
        finishActivity();
        return true;
    }

    /**
     * @return The id of the R.layout 'm4399_record_list_my_video_item'
     */
    @Override
    public int getItemLayoutRes() {
        return ResHelper.getLayoutId( "m4399_record_list_my_video_item");
    }

    /**
     * Query all videos.
     *
     * @return The stored video list.
     */
    @Override
    public StorageRecord[] getStoredVideos() {
        return RecordContainer.getInstance().storage.listMyVideos();
    }

    /**
     * The list type.
     *
     * @return Always video.
     */
    @Override
    public int getListType() {
        // Records whose stored type differs from 0 are dropped from this list on the resume
        // re-check.
        return 0;
    }

    /**
     * The item holder.
     *
     * @return The class of the {@link VideoItemHolder}
     */
    @Override
    public Class<? extends BaseHolder<StorageRecord>> getHolderClass() {
        return VideoItemHolder.class;
    }

    /**
     * Update drafts navigation item state.
     */
    public void refreshState() {
        // The drafts button stays hidden during edit mode, except when the video list is empty.
        setInvisibleUnless(ResHelper.getViewId("m4399_record_id_nav_tv_drafts"), !editMode || videos.size() == 0);

        // Drafts for which storage.exists is false don't count, and the loop stops at the first
        // draft that does exist.
        boolean draftsEmpty = true;
        for (StorageRecord draft : getVideoContainer().storage.listDrafts()) {
            if (getVideoContainer().storage.exists(draft)) {
                draftsEmpty = false;
                break;
            }
        }
        // The 0 or 1 here only picks the enabled or disabled styling. The text switch in
        // updateNavItem applies to the edit button alone.
        updateNavItem(draftsEmpty ? 0 : 1, ResHelper.getViewId("m4399_record_id_nav_tv_drafts"));
    }
}
