/*
 * Extends Volley's ImageLoader with builder-style settings: a URL, placeholder and error resource
 * ids, extra headers, drawable transforms and an error callback, which into() pushes onto a
 * network image view. The cache mode chosen in create picks the in-memory bitmap cache, LRU or
 * no-op, and whether each request may use Volley's own response cache. Every image request goes
 * through DomainRecovery.redirect and carries a copy of the stored headers. The settings are
 * fields of the loader, so on the lazily created shared instance they persist from one load to the
 * next.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.DomainRecovery;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class NetImageLoader extends ImageLoader {

    /**
     * NO_CACHE and CACHE_LOCAL get a no-op memory cache, while CACHE_MEMORY and CACHE_LOCAL_MEMORY
     * get the LRU cache. CACHE_LOCAL and CACHE_LOCAL_MEMORY also let Volley cache responses, so
     * CACHE_LOCAL_MEMORY uses both caches.
     */
    public static final int NO_CACHE = 0;
    public static final int CACHE_LOCAL = 1;
    public static final int CACHE_MEMORY = 2;
    public static final int CACHE_LOCAL_MEMORY = 3;

    public interface BitmapCache extends ImageCache {
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap> implements BitmapCache {

        /**
         * The limit is 8,388,608 bytes, because sizeOf reports bytes. A 1000x1000 ARGB_8888 bitmap
         * has 4,000 row bytes times 1,000 rows, or 4,000,000 bytes, so about two such bitmaps fit
         * before the least recently used entry is evicted.
         */
        private static final int CACHE_SIZE_BYTES = 8 * 1024 * 1024;

        public BitmapLruCache() {
            super(CACHE_SIZE_BYTES);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        protected int sizeOfBitmap(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return sizeOfBitmap(key, bitmap);
        }
    }

    /**
     * Every lookup misses and nothing is stored, so each load becomes a request.
     */
    static class NoopBitmapCache implements BitmapCache {

        @Override
        public Bitmap getBitmap(String key) {
            return null;
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
        }
    }

    public interface DrawableTransformer {
        Drawable transform(BitmapDrawable resource);
    }

    private String url;

    private int defaultImageResId;
    private int errorImageResId;
    private DrawableTransformer[] transforms;

    /**
     * Created with CACHE_MEMORY on the first getInstance call and reused after that.
     */
    static NetImageLoader instance;

    private int cacheMode;

    private Map<String, String> headers;

    public static NetImageLoader getInstance() {
        if (null == instance) {
            instance = NetImageLoader.create(CACHE_MEMORY);
        }
        return instance;
    }

    private NetImageLoader(RequestQueue queue, BitmapCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Unknown modes fall through to the LRU cache. Requests go to NetworkClient.queue, which
     * NetworkClient.init or initWithConfig creates.
     */
    public static NetImageLoader create(int cacheMode) {
        BitmapCache bitmapCache;
        switch (cacheMode) {
            case NO_CACHE:
            case CACHE_LOCAL:
                bitmapCache = new NoopBitmapCache();
                break;
            case CACHE_MEMORY:
            default:
                bitmapCache = new BitmapLruCache();
                break;
        }

        NetImageLoader loader = new NetImageLoader(NetworkClient.queue, bitmapCache);
        loader.cacheMode = cacheMode;
        return loader;
    }

    public NetImageLoader setUrl(String url) {
        this.url = url;
        return this;
    }

    public NetImageLoader setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        return this;
    }

    public NetImageLoader setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    /**
     * The map is created on the first call, and a repeated key replaces its earlier value.
     */
    public NetImageLoader putHeader(String key, String value) {
        if (null == headers) headers = new HashMap<>();
        headers.put(key, value);
        return this;
    }

    public NetImageLoader setTransforms(DrawableTransformer... transforms) {
        this.transforms = transforms;
        return this;
    }

    private ResultCallback4<Void> callback;

    public NetImageLoader setCallback(ResultCallback4<Void> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only failures reach callback, with AlResult.BAD after the base loader's error handling has
     * run, and successes do not call it.
     */
    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);
        if (callback != null) callback.onResult(AlResult.BAD);
    }

    /**
     * Load images for {@link com.android.volley.toolbox.NetworkImageView}.
     */
    public void into(NetworkImageView imageView) {
        // A resource id of 0 means unset, so the view's own placeholder and error images are left
        // as they are.
        if (0 != defaultImageResId) ((com.android.volley.toolbox.NetworkImageView) imageView).setDefaultImageResId(defaultImageResId);
        if (0 != errorImageResId) ((com.android.volley.toolbox.NetworkImageView) imageView).setErrorImageResId(errorImageResId);
        imageView.setImageUrlWithProcessors(url, this, transforms);
    }

    /**
     * Load images for {@link AllowSameURLNetworkImageView}
     */
    public void into(AllowSameURLNetworkImageView imageView) {
        if (0 != defaultImageResId) imageView.setDefaultImageResId(defaultImageResId);
        if (0 != errorImageResId) imageView.setErrorImageResId(errorImageResId);
        imageView.setImageUrlWithProcessors(url, this, transforms);
    }

    /**
     * Builds the network request behind each cache miss. The listeners pass results back through
     * onGetImageSuccess and onGetImageError with cacheKey, so the base loader can match them to
     * its pending lookups.
     */
    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl,
                                               int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                                               final String cacheKey) {

        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {
                onGetImageSuccess(cacheKey, bitmap);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };

        ImageRequest request = new ImageRequest(DomainRecovery.redirect(requestUrl), listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {

            // A new map is built from headers on every call, and an empty map is sent when
            // putHeader was never used.
            @Override
            public Map<String, String> getHeaders() {
                // Headers set through putHeader.
                return (null != headers) ? new HashMap<>(headers) : new HashMap<>();
            }
        };

        // Only the local cache modes let Volley cache the response.
        request.setShouldCache(cacheMode == CACHE_LOCAL || cacheMode == CACHE_LOCAL_MEMORY);
        return request;
    }
}
