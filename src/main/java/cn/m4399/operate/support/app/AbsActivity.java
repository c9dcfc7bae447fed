/*
 * ActivityBuilder writes the entry fragment's class name, an optional theme and the arguments into
 * the intent. onCreate reads them back: it sets the theme, builds a single frame container whose
 * id comes from the resources, and adds the entry fragment. Fragments later swap inside that
 * frame, and back presses and finish are passed to whichever AbsFragment currently fills it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResHelper;

/**
 * The activity that hosts the SDK's fragments in the m4399_ope_fragment_container frame. It
 * starts with the fragment named by {@link #KEY_ENTRY_FRAGMENT}, which gets the intent's extras
 * as its arguments.
 */
public class AbsActivity extends FragmentActivity {
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";

    public static ActivityBuilder builder(Activity from, Class<? extends AbsActivity> activityClass) {
        return new ActivityBuilder(from, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme of 0 means none was given, so the theme the manifest declares stays in place.
        int theme = getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        // setTheme has to come before super.onCreate and setContentView, or the views are built
        // with the old theme.
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(ResHelper.getViewId("m4399_ope_fragment_container"));
        setContentView(container);

        String entry = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
        // On recreation the fragment manager restores the earlier fragments, so the entry fragment
        // is added only on the first creation, and only when the intent names one.
        if (savedInstanceState == null && entry != null) {
            // The intent's extras, including the entry key itself, become the fragment's
            // arguments.
            addFragment((AbsFragment) Fragment.instantiate(this, entry, getIntent().getExtras()));
        }
    }

    public void addFragment(AbsFragment fragment) {
        // Adds with no back stack and no animation; commitAllowingStateLoss avoids the exception
        // thrown after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction()
                .add(ResHelper.getViewId("m4399_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Replaces the current fragment using the settings' animations. With addToBackStack set, a
     * back press returns to the replaced fragment.
     */
    public void showFragment(AbsFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AppContext.getSettings().enterAnim, AppContext.getSettings().exitAnim)
                .replace(ResHelper.getViewId("m4399_ope_fragment_container"), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    private AbsFragment currentFragment() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(ResHelper.getViewId("m4399_ope_fragment_container"));
        // Returns null for an empty container or a fragment that is not an AbsFragment.
        return fragment instanceof AbsFragment ? (AbsFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        AbsFragment fragment = currentFragment();
        // The fragment gets first say and consumes the press by returning true; otherwise the
        // default back handling runs.
        if (fragment == null || !fragment.interceptBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fragment is looked up after super.finish, which does not remove it, so onFinish
        // still reaches the one being shown.
        AbsFragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onFinish();
        }
    }

    /**
     * Builds the intent that starts an AbsActivity with its entry fragment.
     */
    public static class ActivityBuilder {
        private final Activity from;
        private final Intent intent;

        ActivityBuilder(Activity from, Class<? extends AbsActivity> activityClass) {
            this.from = from;
            this.intent = new Intent(from, activityClass);
        }

        public ActivityBuilder fragment(Class<? extends AbsFragment> fragmentClass) {
            // onCreate instantiates this class name, so the class needs whatever
            // Fragment.instantiate requires to build it by name.
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public ActivityBuilder themeRes(int themeRes) {
            intent.putExtra(KEY_ACTIVITY_THEME, themeRes);
            return this;
        }

        public ActivityBuilder withArgs(Bundle args) {
            // Copies the bundle into the extras, which later reach the entry fragment as its
            // arguments.
            intent.putExtras(args);
            return this;
        }

        public ActivityBuilder withString(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public void start() {
            // The intent is started from the activity given to builder.
            from.startActivity(intent);
        }
    }
}
