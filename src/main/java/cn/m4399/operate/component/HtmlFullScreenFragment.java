/*
 * Base fragment for full-screen HTML pages. When isFullscreen is true, it applies cutout handling
 * to the activity once the view exists and again on each orientation change. makeTranslucent acts
 * only on API level 26. There it uses reflection on non-public Activity methods to convert the
 * window to translucent, and it swallows any failure.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFullscreen()) {
            NotchCompat.applyToActivity(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (isFullscreen()) {
            NotchCompat.adjustActivity(getActivity());
        }
    }

    /**
     * Default true. Subclasses return false to skip the cutout calls in onViewCreated and
     * setOrientation.
     */
    protected boolean isFullscreen() {
        return true;
    }

    protected void makeTranslucent(Activity activity) {
        // Only API level 26 (O) takes the reflective path; every other level returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            // Clears the window and decor backgrounds first, so content beneath can show through
            // once the conversion takes effect.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);
            // getActivityOptions and convertToTranslucent are not public, so they are looked up as
            // declared methods and made accessible before they are invoked.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // Picks the nested class whose simple name contains TranslucentConversionListener. It
            // is used only as a parameter type to resolve the convertToTranslucent method. If
            // several classes match, the last one wins.
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // The listener argument is null, so no callback reports when the conversion completes.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
