package cn.m4399.operate.main.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The share sheet's actions: share to a channel, make (load) the share picture and switch to the
 * picture channels, save the picture to the gallery, and keep the loaded picture as the file the
 * game box is given.
 */
class SharePresenter {
    private final ShareView view;

    SharePresenter(ShareView view) {
        this.view = view;
    }

    void share(String func, ShareModel.ShareEntity entity) {
        view.shareTo(func, entity);
    }

    void makePicture(final ShareModel.ShareEntity entity) {
        view.loadShareImage(entity, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    view.refreshChannels(entity);
                    view.bindItemClicks(entity, entity.picsInternal, entity.picsExternal);
                }
            }
        });
    }

    void preparePicture(ShareView view, ShareModel.ShareEntity entity) {
        view.loadShareImage(entity, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
    }

    void savePicture(Context context, Bitmap bitmap, ShareModel.ShareEntity entity) {
        String saved = bitmap == null ? null : MediaStore.Images.Media.insertImage(
                context.getContentResolver(), bitmap, entity.title, entity.title);
        view.showToast(ResHelper.getString(saved != null
                ? "m4399_ope_share_pic_saved" : "m4399_ope_share_pic_save_error"));
    }

    /**
     * Written where the share intent's image_uri points: pictures/ under the storage path, named
     * after the url's last segment (".jpg" added unless it ends in .jpg, .jpeg or .png).
     */
    void cacheBitmap(String url, final Bitmap bitmap) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        final File file = new File(AppContext.getInstance().getStoragePath() + File.separator
                + "pictures" + File.separator + fileName);
        AppContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.prepareFile(file);
                    OutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (Exception e) {
                    Logger2.errorValue(e);
                }
            }
        });
    }
}
