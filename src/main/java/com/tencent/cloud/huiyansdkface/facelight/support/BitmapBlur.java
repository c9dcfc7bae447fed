/*
 * Makes a blurred copy of a bitmap by shrinking it to 40% of its size and running RenderScript's
 * intrinsic blur at radius 15 on the smaller image. The result keeps the reduced size, so a
 * 1000x800 input comes back as 400x320.
 */
package com.tencent.cloud.huiyansdkface.facelight.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {
    public static Bitmap blur(Context context, Bitmap bitmap) {

        float scaleFactor = 0.4f;
        int radius = 15;
        // Math.round keeps odd sizes close, so a width of 333 gives 133.2, which rounds to 133.
        int width = Math.round(bitmap.getWidth() * scaleFactor);
        int height = Math.round(bitmap.getHeight() * scaleFactor);

        // Filtering is off, so pixels are sampled without smoothing; the blur pass covers the
        // blockiness.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // Gives a bitmap of the same scaled size and config to receive the blurred pixels.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        // U8_4 matches four 8-bit channels per pixel, as in ARGB_8888 bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // The pixels were already copied back, so the native resources can be freed.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }

}
