/*
 * Share sheet fragment that lists share channels in two grids and hands every click to a
 * SharePresenter, which calls back through the ShareView methods. The entity comes from the
 * fragment arguments. Each grid shows its details list when that list has items, else its picture
 * list, and refreshChannels later swaps both grids to the picture lists. loadShareImage downloads
 * the share picture under a timeout timer, keeps its bitmap and turns on image mode. shareTo
 * checks that the game-center app, an intent target and any needed chat app are present before it
 * starts the share intent. The fragment finishes when that activity returns.
 */
package cn.m4399.operate.main.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {

    /**
     * Bundle key under which checkEnvironment reads the serialized ShareEntity from the fragment
     * arguments.
     */
    static String KEY_SHARE_ENTITY = "key_share_entity";
    /**
     * Created in initViews. Every click and the delayed picture step go through it.
     */
    private SharePresenter presenter;

    private GridView internalGrid;
    private GridView externalGrid;
    private ItemAdapter<ShareModel.ItemEntity> internalAdapter;
    private ItemAdapter<ShareModel.ItemEntity> externalAdapter;

    /**
     * Raw bitmap of the last downloaded share image, set in the loader's transform. The external
     * "save" item passes it to savePicture, and it stays null until a download succeeds.
     */
    private Bitmap bitmap;
    /**
     * Chooses the intent's content type in buildShareIntent. It is true only after a successful
     * download, and is set back to false on an empty URL or a failed load.
     */
    private boolean imageMode;
    private ShareModel.ShareEntity shareEntity;
    /**
     * Download timeout timer and its task. Both are non-null only between startDownloadTimeout and
     * the first dismissAndRelease.
     */
    private TimeMachine downloadTimer;
    private TimeMachine.AbsoluteConditionTask downloadTimerTask;

    /**
     * True when at least one picture list has items and both details lists are empty. For example,
     * two picsExternal items with no details give true, while a single details item gives false.
     */
    private boolean isPictureOnly() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0)
                && shareEntity.detailsInternal.size() <= 0
                && shareEntity.detailsExternal.size() <= 0;
    }

    /**
     * Builds an explicit share intent for the game-center package. Channel and data go into
     * to_channel and shareData, along with the user's uid, access token, client id, device id and
     * a stat trace.
     */
    private Intent buildShareIntent(String channel, String data) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", imageMode ? "image" : "game");
        intent.putExtra("to_channel", channel);
        // In image mode with a URL and an attached activity, the intent also carries a content URI
        // for a local picture file.
        if (imageMode && !TextUtils.isEmpty(shareEntity.url) && getActivity() != null) {
            // The file name is the part after the last '/'. For ".../pics/a1.png" the substring is
            // "/a1.png" and the replace leaves "a1.png". A URL like ".../pic?id=7" becomes
            // "pic?id=7.jpg" because it has no .jpg, .jpeg or .png ending.
            String fileName = shareEntity.url.substring(shareEntity.url.lastIndexOf("/"));
            fileName = fileName.replace("/", "");
            if (!shareEntity.url.endsWith(".jpg") && !shareEntity.url.endsWith(".jpeg")
                    && !shareEntity.url.endsWith(".png")) {
                fileName = fileName + ".jpg";
            }
            // The file sits in a pictures folder under the app storage path.
            String saveFileName = AppContext.getInstance().getStoragePath() + File.separator + "pictures" + File.separator + fileName;
            intent.putExtra("image_uri", getFileUri(getActivity(), new File(saveFileName)).toString());
        } else {
            intent.putExtra("shareData", data);
        }
        intent.putExtra("shareData", data);

        SdkFacade facade = SdkFacade.getInstance();
        intent.putExtra("uid", facade.getUser().uid);
        intent.putExtra("client_id", facade.getCachedData().game.clientId);
        intent.putExtra("access_token", facade.getUser().accessToken);
        intent.putExtra("device_id", SdkFacade.getInstance().getDeviceId());
        intent.putExtra("intent_external_trace", new StatKeyBuilder().appendSegment(getString(ResHelper.getStringId("m4399_ope_share_trace"))).build());

        return intent;
    }

    /**
     * FileProvider only issues URIs for an authority declared in the manifest, here the package
     * name plus ".operate.FileProvider". The read grant lets the game-center package open the file
     * through that URI.
     */
    private Uri getFileUri(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".operate.FileProvider", file);
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * Each side's divider shows when either of its two lists has items, so a side with no items
     * hides its line.
     */
    private void updateDividers(ArrayList<ShareModel.ItemEntity> picsInternal, ArrayList<ShareModel.ItemEntity> picsExternal, ArrayList<ShareModel.ItemEntity> detailsInternal, ArrayList<ShareModel.ItemEntity> detailsExternal) {
        findView(ResHelper.getViewId("m4399_ope_id_share_internal_line"))
                .setVisibility(picsInternal.size() > 0 || detailsInternal.size() > 0 ? View.VISIBLE : View.GONE);
        findView(ResHelper.getViewId("m4399_ope_id_share_external_line"))
                .setVisibility(picsExternal.size() > 0 || detailsExternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Arms a timeout for the image download. Once the task's used time reaches the condition of 10
     * it was built with, it toasts the error, releases the dialog, request and timer, and reports
     * BAD.
     */
    private void startDownloadTimeout(final Dialog progressDialog, final AllowSameURLNetworkImageView imageView,
                                      final ResultCallback4<Void> callback) {
        downloadTimer = new TimeMachine(1);
        downloadTimerTask = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean isAccessTimeValid, long systemTick, long timeUsed, long total) {
                if (timeUsed >= conditionTime) {
                    // Download timed out, stop the timer thread.
                    ToastUtils.show(ResHelper.getStringId("m4399_ope_share_pic_down_error"));
                    dismissAndRelease(progressDialog, imageView);
                    callback.onResult(AlResult.BAD);
                }
            }
        };
        downloadTimer.addTimeListener(downloadTimerTask);
        downloadTimer.start();
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_share_layout");
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void initViews() {
        // With an activity attached, this turns off the transition animation, sets the dialog
        // background and locks portrait. onDestroy restores the configured orientation.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(ResHelper.getDrawableId("m4399_ope_share_dialog_bg"));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        presenter = new SharePresenter(this);

        ((TextView) findView(ResHelper.getViewId("m4399_ope_id_tv_share_title"))).setText(shareEntity.title);

        internalGrid = (GridView) findView(ResHelper.getViewId("m4399_ope_id_gv_share_internal"));
        // Each grid shows its details list when it has items, otherwise its picture list.
        // bindItemClicks gets the same choice, so a clicked position indexes the list the grid
        // shows.
        internalAdapter = new ItemAdapter<>(internalGrid,
                shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                ChannelItemView.class,
                ResHelper.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findView(ResHelper.getViewId("m4399_ope_id_gv_share_external"));
        externalAdapter = new ItemAdapter<>(externalGrid,
                shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal,
                ChannelItemView.class,
                ResHelper.getLayoutId("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);

        updateDividers(shareEntity.picsInternal, shareEntity.picsExternal,
                shareEntity.detailsInternal,
                shareEntity.detailsExternal);

        TextView cancelView = (TextView) findView(ResHelper.getViewId("m4399_ope_id_tv_share_cancel"));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        bindItemClicks(shareEntity,
                shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal);

        // After a 300 ms delay, a picture-only entity goes straight to the presenter's picture
        // step without a click.
        cancelView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPictureOnly()) {
                    // share a pic.
                    presenter.preparePicture(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300);
    }

    @Override
    protected boolean checkEnvironment() {
        // shareEntity stays null when there are no arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareEntity = (ShareModel.ShareEntity) bundle.getSerializable(KEY_SHARE_ENTITY);
        }
        return super.checkEnvironment();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Turns off the closing transition animation, as initViews did for the opening one.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void bindItemClicks(final ShareModel.ShareEntity entity,
                               final ArrayList<ShareModel.ItemEntity> internalItems,
                               final ArrayList<ShareModel.ItemEntity> externalItems) {
        // Internal items always share through their func.
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                presenter.share(internalItems.get(i).func, entity);
            }
        });

        // External items "make" and "save" go to the presenter's picture methods, with save using
        // the last downloaded bitmap. Any other func is treated as a share channel.
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String func = externalItems.get(i).func;
                if (func.equals("make")) {
                    presenter.makePicture(entity);
                } else if (func.equals("save")) {
                    presenter.savePicture(getContext(), bitmap, entity);
                } else {
                    presenter.share(func, entity);
                }
            }
        });
    }

    @Override
    public void showToast(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public void loadShareImage(final ShareModel.ShareEntity entity, final ResultCallback4<Void> callback) {
        // With no URL there is nothing to download. It toasts, leaves image mode off and reports
        // BAD without showing progress or starting the timer.
        if (TextUtils.isEmpty(entity.url)) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_share_pic_down_error"));
            imageMode = false;
            callback.onResult(AlResult.BAD);
            return;
        }

        final AllowSameURLNetworkImageView networkImageView =
                (AllowSameURLNetworkImageView) findView(ResHelper.getViewId("m4399_ope_id_niv"));
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                ResHelper.getStringId("m4399_ope_share_pic_progress"));

        // The timeout starts before the load, so a request that never answers still ends the
        // progress dialog.
        startDownloadTimeout(progressDialog, networkImageView, callback);

        NetImageLoader.create(3).setUrl(entity.url)
                .setTransforms(new NetImageLoader.DrawableTransformer[]{new NetImageLoader.DrawableTransformer() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        // The raw bitmap is kept for saving and caching, and only the view gets
                        // the rounded copy with 8 dp corners.
                        bitmap = drawable.getBitmap();
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(ResHelper.getResources(), bitmap);
                        roundedBitmapDrawable
                                .setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        8, ResHelper.getResources().getDisplayMetrics()));
                        roundedBitmapDrawable.setAntiAlias(true);
                        roundedBitmapDrawable.setDither(true);
                        // cache the downloaded bitmap by its url.
                        presenter.cacheBitmap(entity.url, bitmap);
                        // imageMode is set before the callback runs, so anything reached from the
                        // callback already sees image mode.
                        imageMode = true;
                        callback.onResult(AlResult.OK);
                        // The finished request is not cancelled: Volley is still delivering it.
                        dismissAndRelease(progressDialog, null);
                        // The placeholder view is hidden once an image is available.
                        findView(ResHelper.getViewId("m4399_ope_id_ll_placeholder"))
                                .setVisibility(View.GONE);
                        return roundedBitmapDrawable;
                    }
                }})
                .setCallback(new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // Unlike the success path, failure also cancels the request through the
                        // view.
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_share_pic_down_error"));
                        imageMode = false;
                        callback.onResult(AlResult.BAD);
                        dismissAndRelease(progressDialog, networkImageView);
                    }
                })
                .into(networkImageView);
    }

    /**
     * Switches both grids to the picture lists with fresh adapters. Dividers now depend only on
     * those lists, so a side that had only details items hides its line.
     */
    @Override
    public void refreshChannels(ShareModel.ShareEntity entity) {
        internalAdapter = new ItemAdapter<>(internalGrid, entity.picsInternal, ChannelItemView.class,
                ResHelper.getLayoutId("m4399_ope_share_channel_item"));
        externalAdapter = new ItemAdapter<>(externalGrid, entity.picsExternal, ChannelItemView.class,
                ResHelper.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        findView(ResHelper.getViewId("m4399_ope_id_share_internal_line")).setVisibility(entity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
        findView(ResHelper.getViewId("m4399_ope_id_share_external_line")).setVisibility(entity.picsExternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void shareTo(String channel, ShareModel.ShareEntity entity) {
        // Three gates run in order. Without the game-center app, launchGameBox is called with
        // false. If the app is installed but nothing resolves the intent, it is called with true.
        // Then wxhy and wxpyq need isWechatInstalled, qq and qzone need isQqInstalled, and other
        // channels skip that check.
        if (!PackageChecker.isGameCenterInstalled()) {
            // Game center not installed.
            new GameLauncher().launchGameBox(getActivity(), false, ResHelper.getStringId("m4399_ope_share_trace"));
            return;
        }

        // entity.config is sent as the shareData extra.
        Intent intent = buildShareIntent(channel, entity.config);
        if (!PackageChecker.canResolveIntent(intent)) {
            // Installed, but cannot handle the share intent.
            new GameLauncher().launchGameBox(getActivity(), true, ResHelper.getStringId("m4399_ope_share_trace"));
            return;
        }

        switch (channel) {
            case "wxhy":
            case "wxpyq":
                if (!PackageChecker.isWechatInstalled()) {
                    ToastUtils.show(entity.notWeChat);
                    return;
                }
                break;
            case "qq":
            case "qzone":
                if (!PackageChecker.isQqInstalled()) {
                    ToastUtils.show(entity.notQQ);
                    return;
                }
        }

        // When isActivityAlive is false, nothing is started and no message is shown.
        if (!PackageChecker.isActivityAlive(getActivity())) {
            return;
        }

        // Extras carry the access token, so only the action is logged.
        Logger2.infoFormat("Use GameBox Intent, action=[%s]", intent.getAction());
        // Uses request code 0, and onActivityResult closes this screen on any return.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, including a cancel, finishes the activity.
        super.onActivityResult(requestCode, resultCode, data);
        finishActivity();
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onDestroy() {
        // Puts back the orientation from the SDK config, undoing the portrait lock from initViews,
        // but only while the activity is still alive.
        if (PackageChecker.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    /**
     * Called by the timeout and by both load outcomes. After the first call the timer fields are
     * null, so later calls only dismiss the dialog and cancel the request. A null dialog or
     * view is skipped.
     */
    public void dismissAndRelease(Dialog progressDialog, AllowSameURLNetworkImageView networkImageView) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (networkImageView != null) {
            networkImageView.cancelImageRequest();
        }

        if (downloadTimer != null && downloadTimerTask != null) {
            downloadTimer.stop();
            downloadTimer.removeTimeListener(downloadTimerTask);
            downloadTimer = null;
            downloadTimerTask = null;
        }
    }
}
