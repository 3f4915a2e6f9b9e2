/*
 * Shows one of two launch background images in a shared image layout, chosen by the page index
 * that newInstance stores in the arguments bundle under the TAG key and afterCreate reads back.
 */
package cn.seltevel.bakevm.ui.launch;

import android.os.Bundle;
import android.widget.ImageView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;

public class LaunchFragment extends BaseFragment {

    private static final String TAG = "LaunchFragment";


    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        ImageView imageView = getView().findViewById(R.id.imageView);
        // Index 0 and 1 pick the two backgrounds; any other index sets nothing and leaves the
        // image the layout defines.
        if(getArguments().getInt(TAG)==0){
            imageView.setImageResource(R.drawable.bg_launch_1);
        }else if(getArguments().getInt(TAG)==1){
            imageView.setImageResource(R.drawable.bg_launch_2);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image;
    }

    public static LaunchFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(TAG, position);
        LaunchFragment fragment = new LaunchFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
