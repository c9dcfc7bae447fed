package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Short toasts on the SDK's context, and activity starts that toast or report a missing handler.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(ResHelper.getString(resId));
    }

    public static void show(CharSequence text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * An intent no app can handle toasts the reason instead of throwing.
     */
    public static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            show(e.getMessage());
        }
    }

    /**
     * Starts from the SDK's context, so it needs a new task.
     *
     * @return false when no app handles the intent.
     */
    public static boolean tryStartActivity(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
