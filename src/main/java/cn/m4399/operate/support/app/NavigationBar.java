/*
 * Wraps a header view group, found by resource id inside a given container, and exposes chained
 * setters that wire its return, close and title views and inflate an optional tools layout into a
 * view stub. Each setter looks its child up again by id on every call and returns this, so calls
 * can be chained in any order. The nested placeholder variant builds an empty RelativeLayout
 * carrying the same id and turns the return, close and hide-close setters into no-ops.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

/**
 * Like a sandwich, header of fragment with back, title and close. It also has
 * a view stub to extend tools.
 */
public class NavigationBar {
  public static final int MODE_BACK = 0;
  public static final int MODE_CLOSE = 1;
  public static final int MODE_TEXT = 2;

  /**
   * Set once in the constructor; every child lookup in this class is made under this view.
   */
  private final ViewGroup navigationBar;

  public NavigationBar(View container) {
    navigationBar = (ViewGroup) container.findViewById(ResHelper.getViewId("m4399_navigation_bar"));
  }

  private View inflateTools(int toolsLayoutRes) {
    // After its first inflate a ViewStub replaces itself in the hierarchy, so the tools layout can
    // be added only once per bar, through either addTool or bindToolClicks.
    ViewStub toolsStub = (ViewStub) navigationBar.findViewById(ResHelper.getViewId("m4399_nav_tools_container"));
    toolsStub.setLayoutResource(toolsLayoutRes);
    return toolsStub.inflate();
  }

  static class PlaceholderNavigationBar extends NavigationBar {

    public PlaceholderNavigationBar(Context context) {
      super(createPlaceholderBar(context));
    }

    private static ViewGroup createPlaceholderBar(Context context) {
      ViewGroup placeholderBar = new RelativeLayout(context);
      // The id matters: findViewById on a view returns the view itself when its own id matches, so
      // the superclass constructor stores this empty layout as the bar.
      placeholderBar.setId(ResHelper.getViewId("m4399_navigation_bar"));

      return placeholderBar;
    }

    /**
     * This setter and the two overrides below do nothing, because the placeholder layout has no
     * return or close child for the base lookups to find.
     */
    @Override
    public NavigationBar setReturnListener(View.OnClickListener listener) {
      return this;
    }

    @Override
    public NavigationBar setCloseListener(View.OnClickListener listener) {
      return this;
    }

    @Override
    public NavigationBar hideCloseButton() {
      return this;
    }
  }

  public void setVisible(boolean visible) {
    navigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public NavigationBar setReturnListener(View.OnClickListener returnClicked) {
    View ret = navigationBar.findViewById(ResHelper.getViewId("m4399_nav_return"));
    ret.setOnClickListener(returnClicked);
    return this;
  }

  public NavigationBar setCloseListener(View.OnClickListener closeClicked) {
    View close = navigationBar.findViewById(ResHelper.getViewId("m4399_nav_close"));
    // Wiring a listener also makes the button visible, which undoes an earlier hideCloseButton.
    close.setVisibility(View.VISIBLE);
    close.setOnClickListener(closeClicked);
    return this;
  }

  public NavigationBar hideCloseButton() {
    View close = navigationBar.findViewById(ResHelper.getViewId("m4399_nav_close"));
    // Unlike the setters, this tolerates a layout that has no close view.
    if (close != null) {
      close.setVisibility(View.GONE);
    }

    return this;
  }

  public NavigationBar setTitle(Object title) {
    TextView titleView = (TextView) navigationBar.findViewById(ResHelper.getViewId("m4399_nav_title"));
    // An Integer is taken as a string resource id and a String as literal text; any other type,
    // including null, leaves the title unchanged.
    if (title instanceof Integer) {
      titleView.setText((int) title);
    } else if (title instanceof String) {
      titleView.setText(String.valueOf(title));
    }

    return this;
  }

  public NavigationBar addTool(int toolsLayoutRes, View.OnClickListener onClick) {
    inflateTools(toolsLayoutRes).setOnClickListener(onClick);
    return this;
  }

  public NavigationBar bindToolClicks(int toolsLayoutRes, NavButton... buttons) {
    View container = inflateTools(toolsLayoutRes);

    // Ids absent from the inflated layout are skipped, so one NavButton list can serve layouts
    // that hold only some of the buttons.
    for (NavButton navButton : buttons) {
      View button = container.findViewById(navButton.buttonId);
      if (button != null) {
        button.setOnClickListener(navButton.clickListener);
      }
    }

    return this;
  }

  /**
   * Pairs a view id inside the tools layout with the listener bindToolClicks attaches to it.
   */
  public static class NavButton {
    final int buttonId;
    final View.OnClickListener clickListener;

    public NavButton(int buttonId, View.OnClickListener clickListener) {
      this.buttonId = buttonId;
      this.clickListener = clickListener;
    }
  }
}
