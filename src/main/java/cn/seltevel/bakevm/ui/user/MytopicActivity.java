/*
 * Sets up a screen with a back-arrow toolbar and no title, then finds the expandable list and the
 * add button from activity_my_topic. The add button's clicks go to this activity's onClick.
 */
package cn.seltevel.bakevm.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.ui.adapter.MyTopicAdapter;
import cn.seltevel.bakevm.view.CustomExpandableListview;

import java.util.ArrayList;
import java.util.List;

public class MytopicActivity extends BaseActivity implements View.OnClickListener {
    Toolbar mToolbar;
    MyTopicAdapter adapter;
    TextView tv_add;
    private CustomExpandableListview listview;
    private List<String> mData = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_topic;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back_black);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        listview=findViewById(R.id.listview);
        tv_add=findViewById(R.id.tv_add);
        tv_add.setOnClickListener(this);
    }

    /**
     * tv_add is the only view registered with this listener.
     */
    @Override
    public void onClick(View view) {
    }
}
