/*
 * Downloads images over HTTP and keeps them in an in-memory LRU cache keyed by URL, or writes the
 * raw downloaded bytes to a file. downloadBitmap works asynchronously: its callback decodes the
 * response body, shrinks bitmaps over the 8 MiB limit and then stores them. getBitmap therefore
 * only sees a URL after that callback has stored it. Failed requests and bodies that cannot be
 * decoded are dropped without any report to the caller.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.NetImageLoader.BitmapLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class BitmapCache {
    private final BitmapLruCache cache = new BitmapLruCache();

    // 最大8M
    private static final int MAX_BITMAP_BYTES = 8 * (2 << 19);

    private void writeFile(String path, byte[] content) {
        File file = new File(path);
        // Nothing is written if prepareFile reports failure, and write errors are printed and
        // swallowed, so the caller gets no result either way.
        if (!FileUtils.prepareFile(file)) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content, 0, content.length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void downloadBitmap(final String url) {
        HttpRequestBuilder.get().setUrl(url)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (result.data() == null) {
                            return;
                        }
                        byte[] content = result.data().getBody();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap map = BitmapFactory.decodeByteArray(
                                content, 0, content.length, options);
                        // 内容无法解码为图片
                        if (map == null) {
                            return;
                        }
                        // Estimated in-memory size of the decoded bitmap; for example, 4000x3000
                        // at 4 bytes per pixel is 16000 * 3000 = 48,000,000 bytes.
                        int bytes = map.getRowBytes() * map.getHeight();
                        if (bytes > MAX_BITMAP_BYTES) {
                            // The ratio is rounded to one decimal using US symbols, so the decimal
                            // separator is '.' whatever the device locale and parseFloat can read
                            // it back. For example, 8,388,608 / 48,000,000 ≈ 0.175 formats as 0.2,
                            // and because the scale is applied to both axes the 4000x3000 image
                            // becomes about 800x600.
                            float scale = Float.parseFloat(
                                    new DecimalFormat("##0.0",
                                            new DecimalFormatSymbols(Locale.US)).format(
                                            (float) MAX_BITMAP_BYTES / bytes));
                            Matrix matrix = new Matrix();
                            matrix.setScale(scale, scale);
                            map = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
                                    map.getHeight(), matrix, true);
                        }
                        cache.putBitmap(url, map);
                    }
                });
    }

    Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    void downloadToFile(final String path, String url) {
        HttpRequestBuilder.get().setUrl(url).executeAsyncResponse(new
                ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (result.data() != null) {
                            // The body bytes are written as received, with no decoding, and only
                            // when the response carries data.
                            writeFile(path, result.data().getBody());
                        }
                    }
                });
    }
}
