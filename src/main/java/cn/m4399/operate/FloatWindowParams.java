/*
 * Builds the layout parameters for a floating window. createParams fills in fixed flags, type,
 * format, gravity and size, then passes the params and the device brand to getRecorderComponent.
 * That method picks a window title by brand and may OR more bits into the flags before NotchCompat
 * adjusts the result. On Meizu devices the brand-specific flags go through reflection into a
 * vendor layout-params object instead of the standard flags field.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FloatWindowParams {

    public static WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = 263720;
        String brand = Build.BRAND;
        // The extra flag is added only on API 19 or later, and only when the brand is exactly
        // "blackshark" or the manufacturer is exactly "HUAWEI". Both comparisons are
        // case-sensitive.
        if (Build.VERSION.SDK_INT >= 19 && ("blackshark".equals(brand) || "HUAWEI".equals(Build.MANUFACTURER))) {
            params.flags |= 134217728;
        }
        params.type = 2;
        params.format = 1;
        params.gravity = 8388659;
        params.width = -2;
        params.height = -2;
        // The title lookup also changes params.flags for some brands, so it must run before the
        // notch adjustment and before the params are returned.
        params.setTitle(getRecorderComponent(params, brand));
        NotchCompat.adjustLayoutParams(params);
        return params;
    }

    @SuppressLint("WrongConstant")
    private static String getRecorderComponent(WindowManager.LayoutParams params, String brand) {
        if (brand == null) {
            return "";
        }
        // Brand matching is exact and case-sensitive, which is why both "Xiaomi" and "xiaomi" are
        // listed. Any other brand gets an empty title and no extra flags. A "blackshark" device on
        // API 19+ gets both the earlier flag and the bits added here.
        switch (brand) {
            case "Xiaomi":
            case "blackshark":
            case "xiaomi":
                params.flags |= 4136;
                return "com.miui.screenrecorder";
            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "vivo":
                return "screen_record_menu";
            case "HONOR":
            case "HUAWEI":
                return "ScreenRecoderTimer";
            case "Meizu":
                setMeizuFlags(params, 8192);
                return "SysScreenRecorder";
            default:
                return "";
        }
    }

    private static void setMeizuFlags(WindowManager.LayoutParams params, int flags) {
        // A failure here, such as the vendor class or the meizuParams field not existing on the
        // device, is caught and printed. The params are still returned, just without the Meizu
        // flags.
        try {
            Class<?> clazz = Class.forName("android.view.MeizuLayoutParams");
            Field field = clazz.getDeclaredField("flags");
            field.setAccessible(true);
            Object meizuParams = clazz.newInstance();
            field.setInt(meizuParams, flags);
            Field meizuParamsFiled = params.getClass().getField("meizuParams");
            meizuParamsFiled.set(params, meizuParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
