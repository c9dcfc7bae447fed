/*
 * Shows the draft recordings in the shared list screen. The storage's draft listing feeds the base
 * fragment, type 1 marks the records that belong here, and a holder adds the edit time and a
 * divider to each cell. The navigation bar's edit button toggles edit mode and the back arrow
 * leaves the page. After the base setup, the edit button is greyed when there are no drafts, and
 * the stored drafts are counted so the last cell can drop its divider.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageRecord;

/**
 * Draft list fragment.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends RecordListFragment {

    /**
     * @return The id of the R.layout 'm4399_record_list_drafts_fragment'
     */
    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId( "m4399_record_list_drafts_fragment");
    }

    /**
     * Init view.
     */
    @Override
    protected void initViews() {
        // This must run first, because it loads the drafts and builds the grid and adapter that
        // the lines below use.
        super.initViews();
        new NavigationBar(rootView)
                .setTitle(ResHelper.getStringId("m4399_record_my_video_drafts"))
                .bindToolClicks(ResHelper.getLayoutId("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavButton(ResHelper.getViewId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // This toggles edit mode, because the base method reads
                                        // the current mode from whether the indicators are hidden.
                                        // Passing true clears the checks on visible cells when
                                        // edit mode turns on.
                                        setEditMode(true);
                                    }
                                }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        updateNavItem(videos.size(), ResHelper.getViewId("m4399_record_id_nav_tv_edit"));
        // Sets the shared stored count before any cell binds, so the divider test in the holder
        // has a value.
        syncStoredCount();
    }

    /**
     * @return The id of the R.layout 'm4399_record_list_drafts_item'
     */
    @Override
    public int getItemLayoutRes() {
        return ResHelper.getLayoutId( "m4399_record_list_drafts_item");
    }

    /**
     * Query all drafts.
     *
     * @return The stored video list.
     */
    @Override
    public StorageRecord[] getStoredVideos() {
        return RecordContainer.getInstance().storage.listDrafts();
    }

    /**
     * The list type.
     *
     * @return Always draft.
     */
    @Override
    public int getListType() {
        // Each record's stored type is compared with this value on the resume re-check, so drafts
        // whose type changed leave this list.
        return 1;
    }

    /**
     * The item holder.
     *
     * @return The class of the {@link DraftItemHolder}
     */
    @Override
    public Class<? extends BaseHolder<StorageRecord>> getHolderClass() {
        return DraftItemHolder.class;
    }

    private static class DraftItemHolder extends VideoItemHolder {

        TextView timeView;
        View divider;

        @Override
        protected void bindViews(View convertView) {
            super.bindViews(convertView);

            timeView = (TextView) convertView.findViewById(ResHelper.getViewId("m4399_record_drafts_item_edit_time"));
            divider = convertView.findViewById(ResHelper.getViewId("m4399_id_divider"));
        }

        @Override
        protected void bind(int position, StorageRecord item) {
            super.bind(position, item);

            timeView.setText(ArrayUtils.formatTime(item.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"));
            // Hides the divider on the last stored draft: with 3 stored drafts, position 2 shows
            // none.
            divider.setVisibility(position == storedCount - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
