package cn.m4399.operate.support.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the SDK, hosted by an {@link AbsActivity} or shown as a dialog. Subclasses give
 * {@link #layoutId()} and bind their views in {@link #initViews()}.
 */
public abstract class AbsFragment extends DialogFragment {
    static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected View rootView;

    public static AbsFragment newInstance(Class<? extends AbsFragment> fragmentClass, Bundle args) {
        try {
            AbsFragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract int layoutId();

    protected void initViews() {
    }

    /**
     * @return false when the page cannot show; the host activity is then finished.
     */
    protected boolean checkEnvironment() {
        return true;
    }

    /**
     * Called when the host activity finishes.
     */
    public void onFinish() {
    }

    /**
     * @return true when the back press is handled here.
     */
    public boolean interceptBackPress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (!checkEnvironment()) {
            finishActivity();
            return null;
        }
        rootView = inflater.inflate(layoutId(), container, false);
        initViews();
        return rootView;
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * The title argument, a string or a string resource id.
     */
    protected String resolveTitle() {
        Object title = getArguments() == null ? null : getArguments().get(KEY_FRAGMENT_TITLE);
        return title instanceof Integer ? getString((Integer) title) : (String) title;
    }

    protected FragmentActivity hostActivity() {
        return getActivity();
    }

    /**
     * Pops this page, or finishes the activity when it is the first one.
     */
    protected void goBack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finishActivity();
        }
    }

    public void finishActivity() {
        getActivity().finish();
    }

    public void setOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }

    protected void pushFragment(AbsFragment fragment, boolean addToBackStack) {
        ((AbsActivity) getActivity()).showFragment(fragment, addToBackStack);
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }

    /**
     * Shows the view, or makes it INVISIBLE.
     */
    public void setInvisibleUnless(int id, boolean visible) {
        findView(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the view, or makes it GONE.
     */
    protected void setVisibleUnless(int id, boolean visible) {
        findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    protected void setTextRes(int id, int resId) {
        ((TextView) findView(id)).setText(resId);
    }
}
