/*
 * Fragment shell that takes its layout from getLayoutId through BaseFragment and does no work
 * after creation; its factory method returns null.
 */
package cn.seltevel.bakevm.ui.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;

public class MainFragment extends BaseFragment {


    public static Fragment newInstance(int index) {
        return null;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

    }


}
