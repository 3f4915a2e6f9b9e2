package cn.seltevel.bakevm.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.seltevel.bakevm.ui.main.MeFragment;
import cn.seltevel.bakevm.ui.main.RecommendFragment;
import cn.seltevel.bakevm.ui.main.TopicFragment;

/**
 * The three main tabs. The fragments are created once and kept here, because MainActivity casts
 * getItem(0) and getItem(2) and hands activity results to them.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Index 0 is recommend, 1 topic and 2 me, the positions MainActivity casts.
     */
    private final Fragment[] mFragments = {new RecommendFragment(), new TopicFragment(), new MeFragment()};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance for a position each time; a position outside 0..2 throws.
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
