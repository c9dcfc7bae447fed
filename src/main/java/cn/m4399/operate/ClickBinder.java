/*
 * Attaches the click listeners of custom view items to matching views inside an extend-view
 * container, looking up each item's view by id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ClickBinder {

    public static void bindClicks(Activity activity, AuthPageConfig2.CustomViewItem[] viewItems) {
        ViewGroup extendViewContainer = (ViewGroup) activity.
                findViewById(ResHelper.getViewId("ct_account_extend_view_container"));
        bindClickViews(extendViewContainer, viewItems);
    }

    public static boolean bindClickViews(ViewGroup viewContainer, AuthPageConfig2.CustomViewItem[] viewItems) {
        // Returns false only for a missing container or a null or empty item array; otherwise it
        // returns true, even if no view was bound.
        if (viewContainer == null || viewItems == null || viewItems.length <= 0){
            return false;
        }

        for (AuthPageConfig2.CustomViewItem viewItem : viewItems) {
            View view = viewContainer.findViewById(viewItem.viewId);
            // Items whose view is absent or whose listener is null are skipped.
            if (view != null && viewItem.clickListener != null ){
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(viewItem.clickListener);
            }
        }
        return true;
    }
    
}
