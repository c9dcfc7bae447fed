package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * The plugin custom Volley NetworkImageView
 * to fix that failed to load image for two same urls in one page.
 */
public class AllowSameURLNetworkImageView extends ImageView {

  /**
   * The URL of the network image to load
   */
  private String imageUrl;
  /**
   * Resource ID of the image to be used as a placeholder until the network image is loaded.
   */
  int defaultImageResId;
  @Nullable
  Drawable defaultImageDrawable;
  @Nullable
  Bitmap defaultImageBitmap;

  /**
   * Resource ID of the image to be used if the network response fails.
   */
  int errorImageResId;
  @Nullable
  Drawable errorImageDrawable;
  @Nullable
  Bitmap errorImageBitmap;
  /**
   * Local copy of the ImageLoader.
   */
  private ImageLoader imageLoader;
  /**
   * Current ImageContainer. (either in-flight or finished)
   */
  private ImageLoader.ImageContainer imageContainer;
  private NetImageLoader.DrawableTransformer[] imageProcessors;

  public AllowSameURLNetworkImageView(Context context) {
    this(context, null);
  }

  public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets URL of the image that should be loaded into this view. Note that calling this will
   * immediately either set the cached image (if available) or the default image specified by
   * {@link AllowSameURLNetworkImageView#setDefaultImageResId(int)} on the view.
   * <p>
   * NOTE: If applicable, {@link AllowSameURLNetworkImageView#setDefaultImageResId(int)} and
   * {@link AllowSameURLNetworkImageView#setErrorImageResId(int)} should be called prior to calling
   * this function.
   *
   * @param url         The URL that should be loaded into this ImageView.
   * @param imageLoader ImageLoader that will be used to make the request.
   */
  @MainThread
  public void setImageUrl(String url, ImageLoader imageLoader) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      imageUrl = url;
      this.imageLoader = imageLoader;
      // The URL has potentially changed. See if we need to load it.
      loadImage(false);
    } else {
      throw new IllegalStateException("Must be invoked from the main thread.");
    }
  }

  void setImageUrlWithProcessors(String imageUrl, NetImageLoader imageLoader,
                                 NetImageLoader.DrawableTransformer... imageProcessors) {
    this.imageProcessors = imageProcessors;
    setImageUrl(imageUrl, imageLoader);
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    if (bitmap != null && imageProcessors != null) {
      Drawable transformedDrawable = null;
      for (NetImageLoader.DrawableTransformer processor : imageProcessors) {
        transformedDrawable = processor.transform(new BitmapDrawable(bitmap));
      }
      if (transformedDrawable != null) {
        super.setImageDrawable(transformedDrawable);
        return;
      }
    }

    super.setImageBitmap(bitmap);
  }

  /**
   * Resource ID of the image to be used as a placeholder until the network image is loaded.
   */
  public void setDefaultImageResId(int defaultImage) {
    defaultImageBitmap = null;
    defaultImageDrawable = null;

    defaultImageResId = defaultImage;
  }

  public void setDefaultImageDrawable(@Nullable Drawable drawable) {
    defaultImageResId = 0;
    defaultImageBitmap = null;

    defaultImageDrawable = drawable;
  }

  public void setDefaultImageBitmap(Bitmap bitmap) {
    defaultImageResId = 0;
    defaultImageDrawable = null;

    defaultImageBitmap = bitmap;
  }

  /**
   * Resource ID of the image to be used if the network response fails.
   */
  public void setErrorImageResId(int errorImage) {
    errorImageBitmap = null;
    errorImageDrawable = null;

    errorImageResId = errorImage;
  }

  public void setErrorImageDrawable(@Nullable Drawable drawable) {
    errorImageResId = 0;
    errorImageBitmap = null;

    errorImageDrawable = drawable;
  }

  public void setErrorImageBitmap(Bitmap bitmap) {
    errorImageResId = 0;
    errorImageDrawable = null;

    errorImageBitmap = bitmap;
  }

  /**
   * Loads the image for the view.
   */
  void loadImage(boolean isInLayoutPass) {
    int width = getWidth();
    int height = getHeight();
    ScaleType scaleType = getScaleType();

    boolean wrapWidth = false, wrapHeight = false;
    if (getLayoutParams() != null) {
      wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
      wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
    boolean isFullyWrapContent = wrapWidth && wrapHeight;
    if (width == 0 && height == 0 && !isFullyWrapContent) {
      return;
    }

    // if the URL to be loaded in this view is empty, cancel any old requests and clear the
    // currently loaded image.
    if (TextUtils.isEmpty(imageUrl)) {
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        imageContainer = null;
      }
      showDefaultImage();
      return;
    }

    // if there was an old request in this view, cancel it, even for the same url.
    if (imageContainer != null && imageContainer.getRequestUrl() != null) {
      imageContainer.cancelRequest();
      showDefaultImage();
    }
    // Load the image from the network.
    imageContainer = imageLoader.get(imageUrl,
        new AllowSameURLNetworkImageView$ImageResponseListener(this, isInLayoutPass),
        wrapWidth ? 0 : width,
        wrapHeight ? 0 : height, scaleType);
  }

  private void showDefaultImage() {
    if (defaultImageResId != 0) {
      setImageResource(defaultImageResId);
      return;
    }

    if (defaultImageDrawable != null) {
      setImageDrawable(defaultImageDrawable);
      return;
    }

    if (defaultImageBitmap == null) {
      setImageBitmap(null);
      return;
    }

    setImageBitmap(defaultImageBitmap);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // A URL set before the view had a size loads once the size is known.
    if (changed) {
      loadImage(true);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (imageContainer != null) {
      // If the view was bound to an image request, cancel that request and clear
      // the image previously loaded.
      imageContainer.cancelRequest();
      setImageBitmap(null);
      imageContainer = null;
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  /**
   * Cancels any inflight request.
   * When current activity has finished, request is unnecessary,
   * this method can be called on Activity.onDestroy()
   */
  public void cancelImageRequest() {
    if (imageContainer != null) {
      // If the view was bound to an image request, cancel that request and clear
      // the image previously loaded.
      imageContainer.cancelRequest();
      setImageBitmap(null);
      imageContainer = null;
    }
  }
}
