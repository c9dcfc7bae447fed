// Stand-in for the Tencent face SDK's verify screen (com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.ui.verify.FaceLiveFragment;

public class FaceVerifyActivity extends Activity {
    public enum PageType {
        FaceLiveFragment
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchPage(PageType.FaceLiveFragment, getIntent().getExtras());
    }

    public void switchPage(PageType type, Bundle arguments) {
        Fragment page = new FaceLiveFragment();
        page.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(android.R.id.content, page).commitAllowingStateLoss();
    }
}
