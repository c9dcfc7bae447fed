package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.AppContext;

/**
 * The plugin custom Volley NetworkImageView.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
  private NetImageLoader.DrawableTransformer[] imageProcessors;

  public NetworkImageView(Context context) {
    super(context);
  }

  public NetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Sets the image url and transformers for this image.
   *
   * @param url             the image url to load.
   * @param imageProcessors the drawable transformers.
   */
  public void setImageUrlWithProcessors(String url,
                                        NetImageLoader.DrawableTransformer... imageProcessors) {
    this.imageProcessors = imageProcessors;
    super.setImageUrl(url, NetImageLoader.getInstance());
  }

  /**
   * Sets the image url and transformers for this image.
   *
   * @param imageUrl        the image url to load.
   * @param imageLoader     the image loader.
   * @param imageProcessors the drawable transformers.
   */
  void setImageUrlWithProcessors(String imageUrl, NetImageLoader imageLoader,
                                 NetImageLoader.DrawableTransformer... imageProcessors) {
    this.imageProcessors = imageProcessors;
    super.setImageUrl(imageUrl, imageLoader);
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
}
