/*
 * Extends the item adapter so every bound grid cell gets an edit-mode checkbox whose state comes
 * from the fragment's check list, not from the recycled view. After the base adapter binds the
 * item, the checkbox is shown only in edit mode, set from the stored state, and given a fresh
 * listener tied to this position.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.video.record.storage.StorageRecord;

import java.util.List;

/**
 * Video item adapter.
 */
class CheckableVideoAdapter extends ItemAdapter<StorageRecord> {

    final RecordListFragment fragment;

    CheckableVideoAdapter(RecordListFragment fragment, AbsListView targetView,
                          List<StorageRecord> items, Class<? extends BaseHolder<StorageRecord>> holderClazz,
                          int layoutId) {
        super(targetView, items, holderClazz, layoutId);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        CheckBox checkBox = (CheckBox) view.findViewById(ResHelper.getViewId("m4399_record_video_indicator"));
        checkBox.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);

        // Update item check states.
        // Clear the listener to make sure 'setChecked' doesn't trigger it.
        checkBox.setOnCheckedChangeListener(null);
        // A position one past the end grows the list with an unchecked entry. A position further
        // out would make the get below throw.
        if (position == fragment.checkStates.size()) {
            fragment.checkStates.add(false);
        }
        checkBox.setChecked(fragment.checkStates.get(position));
        // A new listener is made on each bind because the recycled view may have held a listener
        // for another position.
        checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, position));
        return view;
    }
}
