/*
 * Binds one grid cell to a stored record. The thumbnail is loaded from the record's thumbnail path
 * through the list fragment's shared cache and decode options, and the duration text is formatted
 * by storage.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageRecord;

/**
 * Item holder.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VideoItemHolder extends BaseHolder<StorageRecord> {

    private ImageView thumbnailView;
    private TextView durationView;

    @Override
    protected void bindViews(View convertView) {
        thumbnailView = (ImageView) convertView.findViewById(ResHelper.getViewId("m4399_record_video_thumbnail"));
        durationView = (TextView) convertView.findViewById(ResHelper.getViewId("m4399_record_video_item_duration"));
    }

    @Override
    protected void bind(int position, StorageRecord item) {
        // onDestroy nulls the static cache, so a bind that happens after it recreates the cache
        // here.
        if (RecordListFragment.thumbnailCache == null) {
            RecordListFragment.initThumbnailCache();
        }

        Bitmap bitmap;
        // On a cache miss the file is decoded at the shared sample size; on a hit the cached
        // bitmap is reused.
        if (RecordListFragment.thumbnailCache.get(item.getThumbnail()) == null) {
            bitmap = BitmapFactory.decodeFile(item.getThumbnail(), RecordListFragment.decodeOptions);
        } else {
            bitmap = RecordListFragment.thumbnailCache.get(item.getThumbnail());
        }

        if (bitmap != null) {
            // Bitmaps are keyed by thumbnail path. A failed decode clears the image the
            // recycled view already showed.
            RecordListFragment.thumbnailCache.put(item.getThumbnail(), bitmap);
            thumbnailView.setImageBitmap(bitmap);
        } else {
            thumbnailView.setImageDrawable(null);
        }
        // The duration is set on every bind, so a recycled cell never keeps the previous record's
        // duration.
        durationView.setText(RecordContainer.getInstance().storage.formatDuration(item.getDuration()));
    }
}
