/*
 * Activity whose own layout is a fixed container. The overriding setContentView inflates the
 * subclass layout from getContentID into its fragment_container frame. showToolbar binds the title
 * and right-hand text views and makes the toolbar the action bar, with the default title hidden
 * and an Up arrow. Clicks on the right-hand text go to onClickRight. setTitle writes into the
 * custom title view, so showToolbar must run first.
 */
package cn.seltevel.bakevm.base;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;

import cn.seltevel.bakevm.R;

/**
 *  含Toolbar的Fragment容器Activity
 */
public abstract class ToolbarActivity extends BaseActivity {
    protected Toolbar mToolbar;

    public TextView tv_right;
    public TextView mTvTitle;
    protected abstract int getContentID();


    @Override
    public void setTitle(CharSequence title) {
        // mTvTitle is null until showToolbar has run.
        mTvTitle.setText(title);
    }

    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        FrameLayout container = findViewById(R.id.fragment_container);
        // With a null parent, the root layout params of the content layout are dropped, and
        // addView uses FrameLayout defaults.
        View contentView = getLayoutInflater().inflate(getContentID(), null);
        container.addView(contentView);
    }

    protected void showToolbar() {
        mTvTitle = findViewById(R.id.tv_title);
        tv_right = findViewById(R.id.tv_right);

        mToolbar = findViewById(R.id.toolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_back_white); //设置导航栏图标
        setSupportActionBar(mToolbar);
        // The custom tv_title view shows the title instead of the action bar's own.
        getSupportActionBar().setDisplayShowTitleEnabled(false);    //去除默认Title显示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRight();
            }
        });
    }

    protected void onClickRight() {
        //右侧文字点击回调，子类可重写
    }

}
