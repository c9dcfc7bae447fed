/*
 * Re-delivers an image response through a later post so the listener applies it outside the layout
 * pass.
 */
package cn.m4399.operate.support.network;

import com.android.volley.toolbox.ImageLoader;

/**
 * Delivers an immediate response again after the layout pass.
 */
class AllowSameURLNetworkImageView$ImageResponseListener$PostedResponse implements Runnable {

  final ImageLoader.ImageContainer container;
  final AllowSameURLNetworkImageView$ImageResponseListener listener;

  AllowSameURLNetworkImageView$ImageResponseListener$PostedResponse(
      AllowSameURLNetworkImageView$ImageResponseListener listener,
      ImageLoader.ImageContainer container) {
    this.listener = listener;
    this.container = container;
  }

  @Override
  public void run() {
    // Passes false so onResponse applies the image instead of posting it again.
    listener.onResponse(container, false);
  }
}
