package cn.m4399.operate;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Utils for dp, px, sp
 */
public class DimensionUtils {

	/** 根据手机的分辨率从 px(像素) 的单位 转成为 dp */
	public static int pxToDp(float pxValue) {
		final float scale = ResHelper.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 30 at density 2.75 gives 10.9 + 0.5, so
		// 11.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
	public static int dpToPx(float dpValue) {
		final float scale = ResHelper.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** 根据手机的分辨率从 px(像素) 的单位 转成为 sp */
	public static int pxToSp(float pxValue) {
		// Conversions to and from sp use scaledDensity, which follows the user's font-size
		// setting.
		final float scale = ResHelper.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / scale + 0.5f);
	}

	/** 根据手机的分辨率从 sp 的单位 转成为 px(像素) */
	public static int spToPx(float spValue){
		final float scale = ResHelper.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * The int overloads truncate instead of rounding: 10dp at density 2.75 gives 27. dpToPx(10)
	 * and dpToPx(10F) therefore differ by one pixel.
	 */
	static int dpToPx(int dp) {
		Resources r = ResHelper.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return (int) px;
	}

	static int spToPx(int sp) {
		Resources r = ResHelper.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				sp, r.getDisplayMetrics());
		return (int) px;
	}
}
