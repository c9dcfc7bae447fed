/*
 * Shared controller for a grid of stored recordings, with an edit mode for multi-select delete.
 * initViews loads the subclass's records that still exist in storage, pairs each with an unchecked
 * entry in checkStates, and binds them through the checkable adapter. videos and checkStates stay
 * index-aligned through every add and remove. The selected count, the stored count and the
 * thumbnail cache are static, so all list fragments share them. An item tap either toggles a
 * checkbox or opens the editor, and each resume after the first re-checks storage 800 ms later.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common video list controller.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class RecordListFragment extends AbsFullScreenFragment {

    // Resources.
    private GridView gridView;
    private TextView deleteButton;
    private CheckBox selectAllBox;

    // The video item cache manager.
    static LruCache<String, Bitmap> thumbnailCache;
    /**
     * Shared by every holder's thumbnail decode; loadVideos sets it with a sample size of 4.
     */
    static BitmapFactory.Options decodeOptions;

    // The videos to be shown.
    List<StorageRecord> videos = new ArrayList<>();
    /**
     * Created in initViews, so most methods here need initViews to have run first.
     */
    ItemAdapter<StorageRecord> adapter;

    // Enter the edit state if true.
    boolean editMode;
    // The check state of each item in edit state.
    List<Boolean> checkStates = new ArrayList<>();

    // The count of stored videos.
    static int storedCount;
    // The count of selected videos.
    static int selectedCount;

    // Flag for just created.
    private boolean justCreated;

    /**
     * Init thumbnail cache manager.
     */
    static void initThumbnailCache() {
        // Takes the max heap in kilobytes and gives a quarter of it to thumbnails: a 256 MB heap
        // gives 262144 KB and a 65536 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 4;
        // A new cache replaces the old one on every call, so earlier cached bitmaps are dropped.
        // Holders recreate the cache if onDestroy has left it null.
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in kilobytes, the same unit as the cache size.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * @return The layout id of a list item.
     */
    public abstract int getItemLayoutRes();

    /**
     * @return The stored video list.
     */
    public abstract StorageRecord[] getStoredVideos();

    /**
     * @return The list type.
     */
    public abstract int getListType();

    /**
     * @return The item holder.
     */
    public abstract Class<? extends BaseHolder<StorageRecord>> getHolderClass();

    /**
     * Update margins.
     */
    private void updateGridMargins() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // Leaves a 48 dp bottom margin in edit mode, where the edit bar is shown, and none
        // otherwise; the other margins keep their values.
        int bottomMargin = ResHelper.dpToPx(editMode ? 48f : 0f);
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
        gridView.setLayoutParams(layoutParams);
    }

    /**
     * Update delete button.
     */
    final void updateDeleteButton() {
        // Update text and button style
        if (selectedCount > 0) {
            // The format string receives the count, so with 3 selected items the delete label
            // shows 3.
            deleteButton.setText(ResHelper.getFormattedStringById(
                    ResHelper.getStringId( "m4399_record_video_delete_count"),
                    selectedCount));
            deleteButton.setBackgroundResource(ResHelper.getDrawableId( "m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResHelper.getStringId( "m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResHelper.getDrawableId( "m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        // Check select-all button.
        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            // With 4 videos, selecting the fourth checks select-all, and deselecting any one of
            // them then unchecks it. The isChecked tests skip setChecked calls that would change
            // nothing.
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0
                || (selectedCount != videos.size() && selectAllBox.isChecked())
        ) {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * Load all videos.
     */
    private void loadVideos() {
        // Get stored videos.
        videos = new ArrayList<>();
        // Both lists are new and are built in step, so index i in each refers to the same record.
        checkStates = new ArrayList<>();
        // Resets the static count, which also affects any other list fragment that is still alive.
        selectedCount = 0;
        StorageRecord[] stored = getStoredVideos();
        for (StorageRecord storageRecord : stored) {
            // Stored records whose storage check fails are left out of the list.
            if (getVideoContainer().storage.exists(storageRecord)) {
                videos.add(storageRecord);
                checkStates.add(false);
            }
        }

        // Init cache.
        initThumbnailCache();
        decodeOptions = new BitmapFactory.Options();
        // Decodes thumbnails at a quarter of the width and height, which is one sixteenth of the
        // pixels.
        decodeOptions.inSampleSize = 4;

        // Init states.
        editMode = false;
    }

    /**
     * Drop the videos that are no longer owned, and a video whose type no longer matches this list.
     */
    private void removeMissingVideos() {
        // Iterate on all videos to check if any video is missing.
        int indexWillRemove = -1;
        // Walks both lists in step, so each record's check state is at hand if the record is
        // removed.
        Iterator<Boolean> itChecked = checkStates.iterator();
        Iterator<StorageRecord> itVideo = videos.iterator();
        while (itChecked.hasNext() && itVideo.hasNext()) {
            Boolean checked = itChecked.next();
            StorageRecord next = itVideo.next();
            if (getVideoContainer().storage.exists(next)) {
                // Looks the record up again by its mp4 path, because the stored type may differ
                // from the one held in this list.
                StorageRecord record = getVideoContainer().storage.find(next.getMp4());
                if (record.getType() != getListType()) {
                    // Only the last mismatching index is kept. It is removed after the loop,
                    // because removing by index during iteration would break the iterators.
                    indexWillRemove = videos.indexOf(next);
                }
            } else {
                // A missing record that was checked leaves the selection, which keeps
                // selectedCount equal to the number of true entries.
                if (checked) {
                    selectedCount -= 1;
                }

                // Removing through both iterators keeps the lists aligned and avoids a
                // ConcurrentModificationException.
                itChecked.remove();
                getVideoContainer().storage.delete(next, true);
                itVideo.remove();
            }
        }
        if (indexWillRemove != -1) {
            // remove(int) returns the removed state, so the count drops only when that record was
            // checked.
            if (checkStates.remove(indexWillRemove)) {
                selectedCount -= 1;
            }
            videos.remove(indexWillRemove);
        }

        // With nothing left, the edit bar is hidden. Otherwise the delete button and the
        // select-all box follow the new count.
        if (videos.size() == 0) {
            setInvisibleUnless(ResHelper.getViewId("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }

        // Update views visibility
        setInvisibleUnless(ResHelper.getViewId("m4399_record_video_empty_content"),
                videos.size() == 0);
        updateNavItem(videos.size(), ResHelper.getViewId("m4399_record_id_nav_tv_edit"));
        // Runs before notifyDataSetChanged so that the draft divider test sees the new stored
        // count when cells rebind. It may also insert the first stored record into the list.
        syncStoredCount();
        // Update list
        adapter.notifyDataSetChanged();
    }

    /**
     * Make a confirm dialog to ask user if delete selected videos.
     *
     * @param adapter The adapter binds to gridView.
     */
    private void confirmDelete(final ItemAdapter<StorageRecord> adapter) {
        // The cancel label sits on the positive button and the delete label on the negative one;
        // only the negative handler deletes anything.
        AbsDialog confirmDlg = new ConfirmDialog(getActivity(),
                new AbsDialog.DialogParams()
                        .message(ResHelper.getStringId( "m4399_record_video_is_delete_title"))
                        .positiveButton(ResHelper.getStringId( "m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .negativeButton(ResHelper.getStringId( "m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes each checked record from storage and from both
                                        // lists in one aligned pass; unchecked records stay.
                                        Iterator<Boolean> itChecked = checkStates.iterator();
                                        Iterator<StorageRecord> itVideo = videos.iterator();
                                        while (itChecked.hasNext() && itVideo.hasNext()) {
                                            Boolean checked = itChecked.next();
                                            StorageRecord next = itVideo.next();
                                            if (checked) {
                                                itChecked.remove();
                                                getVideoContainer().storage.delete(next, true);
                                                itVideo.remove();
                                            }
                                        }
                                        // All checked entries are gone, so the count restarts at
                                        // zero.
                                        selectedCount = 0;

                                        // Toggles edit mode off, since the indicators are visible
                                        // at this point. Passing false leaves the checkboxes
                                        // untouched.
                                        setEditMode(false);
                                        // Update views visibility
                                        updateNavItem(videos.size(),
                                                ResHelper.getViewId("m4399_record_id_nav_tv_edit"));
                                        syncStoredCount();
                                        setInvisibleUnless(ResHelper.getViewId("m4399_record_video_empty_content"),
                                                videos.size() == 0);
                                        // Update list
                                        adapter.notifyDataSetChanged();

                                        dialog.dismiss();
                                    }
                                }),
                ResHelper.getStringId( "m4399_record_video_is_delete_content"));
        confirmDlg.show();
    }

    /**
     * Init view.
     */
    @Override
    protected void initViews() {
        // Forces portrait for the list pages. The my-video page restores the configured
        // orientation when it is left.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        NotchCompat.adjustActivity(getActivity());

        // Lets the first onResume skip the storage re-check, since the list was just loaded here.
        justCreated = true;
        loadVideos();

        gridView = (GridView) findView(ResHelper.getViewId("m4399_record_video_grid_videos"));
        // Built after loadVideos has replaced videos with a new list. The adapter takes that list
        // together with the subclass's holder class and item layout.
        adapter = new CheckableVideoAdapter(this, gridView, videos, getHolderClass(), getItemLayoutRes());
        gridView.setAdapter(adapter);
        // A transparent selector removes the default press highlight on cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the cell's checkbox, which fires its
                // CheckChangeListener to store the state and adjust the count.
                if (editMode) {
                    CheckBox selected = (CheckBox) view.findViewById(
                            ResHelper.getViewId( "m4399_record_video_indicator"));
                    selected.setChecked(!selected.isChecked());
                } else if (PackageChecker.isActivityAlive(RecordListFragment.this.getActivity())) {
                    long timeNow = SystemClock.elapsedRealtime();
                    long timeInterval = timeNow - lastClickTime;
                    // A tap within a second of the previous tap doesn't open the editor. Because
                    // lastClickTime updates on every tap, taps at 0, 0.9 and 1.8 s open it only
                    // once.
                    if (timeInterval > 1000) {
                        VideoEditor.openEditor(getActivity(),
                                videos.get(position).getMp4(),
                                getVideoContainer().storage.newVideoPath());
                    }
                    lastClickTime = timeNow;
                }
            }
        });

        deleteButton = (TextView) findView(ResHelper.getViewId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap does nothing; the button then also has its gray
                // style.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });
        selectAllBox = (CheckBox) findView(ResHelper.getViewId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox thatBox;
            boolean checked;

            @Override
            public void onClick(View v) {
                // isChecked already holds the new state, because the click toggles the box before
                // this listener runs.
                checked = selectAllBox.isChecked();

                // Only cells attached to the grid have checkboxes to update. Their listeners fire
                // and change the count, which is then overwritten below.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    thatBox = (CheckBox) gridView.getChildAt(i)
                            .findViewById(ResHelper.getViewId( "m4399_record_video_indicator"));
                    thatBox.setChecked(checked);
                }
                if (checked) {
                    // Select-all counts every entry: 6 videos give a count of 6 even when only 4
                    // cells are on screen.
                    selectedCount = checkStates.size();
                } else {
                    selectedCount = 0;
                }

                updateDeleteButton();

                // Off-screen cells pick up these states when the adapter binds them.
                int itemCount = checkStates.size();
                for (int i = 0; i < itemCount; i++) {
                    checkStates.set(i, checked);
                }
            }
        });

        // Show the empty view if there is no video.
        setInvisibleUnless(ResHelper.getViewId("m4399_record_video_empty_content"), videos.size() == 0);
    }

    /**
     * Re-check the stored videos shortly after returning to this page.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume after initViews; each later resume re-checks storage 800 ms
        // afterwards.
        if (!justCreated) {
            getVideoContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMissingVideos();
                }
            }, 800);
        }
        justCreated = false;
    }

    @Override
    public void onDestroy() {
        // Clear the cache.
        if (thumbnailCache != null) {
            // Evicts the bitmaps and nulls the static cache; a holder that binds afterwards
            // rebuilds it.
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }

        super.onDestroy();
    }

    /**
     * Update item states including clickabling, text color and background.
     *
     * @param videoCount The count of videos.
     * @param resId      The id of navigation item view.
     */
    void updateNavItem(int videoCount, int resId) {
        TextView itemView = (TextView) findView(resId);
        // A zero count disables the item: it is not clickable, its text takes the first color, and
        // its ripple background is removed.
        boolean emptyList = videoCount == 0;
        itemView.setClickable(!emptyList);
        itemView.setTextColor(ResHelper.getColor(
                emptyList
                        ? ResHelper.getColorId("m4399_ope_color_bbbbbb")
                        : ResHelper.getColorId("m4399_ope_color_333333")));
        itemView.setBackground(emptyList
                ? null
                : ResHelper.getDrawable(ResHelper.getDrawableId("m4399_ope_support_ripple_border_radius_grey")));

        // transform edit and cancel
        if (resId == ResHelper.getViewId("m4399_record_id_nav_tv_edit")) {
            // Only the edit item changes its text: it reads edit when the list is empty or edit
            // mode is off, and cancel otherwise.
            itemView.setText(ResHelper.getString(emptyList || !editMode
                    ? ResHelper.getStringId("m4399_record_video_edit")
                    : ResHelper.getStringId("m4399_action_cancel")));
        }
    }

    /**
     * Toggle edit mode.
     *
     * @param checked Whether to clear the item checks when entering edit mode.
     */
    void setEditMode(boolean checked) {
        // Disable entering edit mode on a empty list.
        if (videos.size() <= 0 && checked) {
            return;
        }

        // Toggles by reading the UI. Edit mode turns on when the first indicator found is hidden
        // and off when it is shown, and it stays off if the grid has no cells.
        editMode = gridView.findViewById(ResHelper.getViewId("m4399_record_video_indicator")) != null
                && gridView.findViewById(ResHelper.getViewId("m4399_record_video_indicator")).getVisibility() == View.GONE;
        setTextRes(ResHelper.getViewId("m4399_record_id_nav_tv_edit"), (editMode
                ? ResHelper.getStringId("m4399_action_cancel")
                : ResHelper.getStringId("m4399_record_video_edit")));

        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox indicator = (CheckBox) gridView.getChildAt(i)
                    .findViewById(ResHelper.getViewId("m4399_record_video_indicator"));
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Unchecking a checked box fires its listener, so the count drops for each cell
            // cleared here.
            if (editMode && checked) {
                indicator.setChecked(false);
            }
        }
        setInvisibleUnless(ResHelper.getViewId("m4399_record_video_rl_edit"), editMode);
        // Keeps the edit bar hidden for an empty list, even if edit mode came out true.
        if (videos.size() == 0) {
            setInvisibleUnless(ResHelper.getViewId("m4399_record_video_rl_edit"), false);
        }

        updateGridMargins();

        // Update the delete button.
        updateDeleteButton();
    }

    /**
     * Refresh the count of stored videos.
     */
    void syncStoredCount() {
        // Counts the stored records that still exist: 5 listed with 1 missing gives 4.
        // DraftItemHolder uses this count to find the last cell.
        storedCount = 0;
        for (StorageRecord record : getStoredVideos()) {
            if (getVideoContainer().storage.exists(record)) {
                storedCount += 1;
            }
        }

        // When storage holds more than the list, only one record, the first one listed, is added
        // at the front with an unchecked state.
        if (storedCount > videos.size()) {
            videos.add(0, getStoredVideos()[0]);
            checkStates.add(0, false);
        }
    }

    /**
     * @return Video container singleton instance.
     */
    RecordContainer getVideoContainer() {
        return RecordContainer.getInstance();
    }
}
