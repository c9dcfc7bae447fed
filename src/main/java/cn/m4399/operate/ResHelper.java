/*
 * Looks up resource ids by name and type in the package of the SDK's app context. It reads
 * strings, colours, drawables and dimensions through that context's Resources. The name-based
 * getters resolve the id first and then read it. The Context overloads search the given context's
 * package instead. dpToPx and pxToDp convert with the display density and round to the nearest
 * whole number.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Finds the SDK's resources by name in the host app's package, where they are merged.
 */
public class ResHelper {

    private static Context context() {
        return AppContext.getContext();
    }

    public static Resources getResources() {
        return context().getResources();
    }

    private static int identifier(String name, String kind) {
        Context context = context();
        // getIdentifier returns 0 when no resource has that name and type. The getters that then
        // read by that id throw Resources.NotFoundException.
        return context.getResources().getIdentifier(name, kind, context.getPackageName());
    }

    public static int getViewId(String name) {
        return identifier(name, "id");
    }

    public static int getStringId(String name) {
        return identifier(name, "string");
    }

    public static int getLayoutId(String name) {
        return identifier(name, "layout");
    }

    public static int getColorId(String name) {
        return identifier(name, "color");
    }

    public static int getDrawableId(String name) {
        return identifier(name, "drawable");
    }

    /**
     * Same lookup, but against the given context's resources and package.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getDimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int getStyleId(String name) {
        return identifier(name, "style");
    }

    public static int getAnimId(String name) {
        return identifier(name, "anim");
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static int getArrayId(String name) {
        return identifier(name, "array");
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    public static String getString(String name) {
        return getString(getStringId(name));
    }

    public static String getFormattedStringById(int id, Object... args) {
        return getResources().getString(id, args);
    }

    public static int getColor(String name) {
        return getColor(getColorId(name));
    }

    public static int getColor(int id) {
        // Uses the Resources calls that take no theme.
        return getResources().getColor(id);
    }

    public static Drawable getDrawable(String name) {
        return getDrawable(getDrawableId(name));
    }

    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public static int getDimen(String name) {
        // Converts to whole pixels, with at least 1 for any non-zero size.
        return getResources().getDimensionPixelSize(getDimenId(name));
    }

    public static float getDimension(int id) {
        return getResources().getDimension(id);
    }

    public static int getDimenPixelOffset(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    public static int dpToPx(float dp) {
        // Adds 0.5 before the int cast so the result rounds: 10 dp at density 2.75 gives 27.5 +
        // 0.5, which is 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(float px) {
        // Inverse of dpToPx with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5, which
        // is 10 dp.
        return (int) (px / getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        // Sizes come in pixels from the resources' current display metrics.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
