/*
 * Fragment base that hands the hosting activity to NotchCompat.applyToActivity once the superclass
 * has set up the view, so every subclass gets that call without repeating it.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NotchCompat.applyToActivity(getActivity());
    }
}
