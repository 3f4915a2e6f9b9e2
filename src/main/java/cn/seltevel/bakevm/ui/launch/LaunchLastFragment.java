/*
 * Final page of the launch guide: it only inflates its own layout, does nothing after creation,
 * and newInstance attaches an empty arguments bundle.
 */
package cn.seltevel.bakevm.ui.launch;

import android.os.Bundle;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;

public class LaunchLastFragment extends BaseFragment {


    public static LaunchLastFragment newInstance() {
        Bundle args = new Bundle();
        LaunchLastFragment fragment = new LaunchLastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.launch_last;
    }
}
