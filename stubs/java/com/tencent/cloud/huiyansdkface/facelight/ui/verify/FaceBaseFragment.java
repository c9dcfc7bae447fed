// Stand-in for the Tencent face SDK's page base (com.tencent.cloud.huiyansdkface.facelight.ui.verify.FaceBaseFragment), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil;

public abstract class FaceBaseFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    public abstract void setFragmentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFragmentView();
        return rootView;
    }

    public void setContentView(int layoutId) {
        rootView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
    }

    public View findView(String idName) {
        return rootView.findViewById(ResourceUtil.getResourceId(getActivity(), idName, "id"));
    }

    public View findButton(String idName) {
        View button = findView(idName);
        button.setOnClickListener(this);
        return button;
    }

    public int getColorRes(String colorName) {
        return getResources().getColor(ResourceUtil.getResourceId(getActivity(), colorName, "color"));
    }

    @Override
    public void onClick(View v) {
    }
}
