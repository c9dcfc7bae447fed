/*
 * Records one grid item's checkbox change. It stores the new state in the fragment's check list at
 * the captured position, moves the shared selected count by one and refreshes the delete button.
 */
package cn.m4399.operate.video.record.videolist;

import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    final CheckableVideoAdapter adapter;
    final int position;

    CheckChangeListener(CheckableVideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Save check state.
        adapter.fragment.checkStates.set(position, isChecked);

        // Each real change moves the count by exactly one. The adapter detaches listeners before
        // its own setChecked calls, so rebinding a cell doesn't count here.
        if (isChecked) {
            RecordListFragment.selectedCount += 1;
        } else {
            RecordListFragment.selectedCount -= 1;
        }
        adapter.fragment.updateDeleteButton();
    }
}
