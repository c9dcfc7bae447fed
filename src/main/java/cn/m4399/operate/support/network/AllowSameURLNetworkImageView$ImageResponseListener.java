/*
 * Image listener for AllowSameURLNetworkImageView that shows the loaded bitmap, the default
 * placeholder or the error image.
 */
package cn.m4399.operate.support.network;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Handles a response from the ImageLoader. Responsible for updating
 * the UI and the container.
 */
class AllowSameURLNetworkImageView$ImageResponseListener implements ImageLoader.ImageListener {

  final boolean isImmediate;
  final AllowSameURLNetworkImageView imageView;

  AllowSameURLNetworkImageView$ImageResponseListener(AllowSameURLNetworkImageView imageView,
                                                     boolean isImmediate) {
    this.imageView = imageView;
    this.isImmediate = isImmediate;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // Precedence is resource id, then drawable, then bitmap. If none is set, the current image is
    // left unchanged.
    if (imageView.errorImageResId != 0) {
      imageView.setImageResource(imageView.errorImageResId);
    } else if (imageView.errorImageDrawable != null) {
      imageView.setImageDrawable(imageView.errorImageDrawable);
    } else if (imageView.errorImageBitmap != null) {
      imageView.setImageBitmap(imageView.errorImageBitmap);
    }
  }

  @Override
  public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
    // Only a response that arrives immediately while the request came from a layout pass is
    // deferred with post.
    if (isImmediate && this.isImmediate) {
      imageView.post(
          new AllowSameURLNetworkImageView$ImageResponseListener$PostedResponse(this, response));
      return;
    }
    // A null bitmap means the image is not available yet, so the default placeholder is shown in
    // the same resource, drawable, bitmap order.
    if (response.getBitmap() != null) {
      imageView.setImageBitmap(response.getBitmap());
    } else if (imageView.defaultImageResId != 0) {
      imageView.setImageResource(imageView.defaultImageResId);
    } else if (imageView.defaultImageDrawable != null) {
      imageView.setImageDrawable(imageView.defaultImageDrawable);
    } else if (imageView.defaultImageBitmap != null) {
      imageView.setImageBitmap(imageView.defaultImageBitmap);
    }
  }
}
