/*
 * Base fragment that inflates the layout a subclass names in getLayoutId and then calls
 * afterCreate once the view exists. Whether the fragment is hidden is saved in
 * onSaveInstanceState; when the fragment is recreated from a saved bundle, onCreate commits a hide
 * or show transaction to restore it. Rx subscriptions passed to addDisposable are gathered in a
 * CompositeDisposable that onDestroyView clears. The Up item goes to the activity's back handling,
 * and shouldLoginAgain is delegated to the host activity.
 */
package cn.seltevel.bakevm.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * des: Fragment基类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreate runs, so addDisposable called before that throws a NullPointerException.
     */
    protected CompositeDisposable mDisposable;

    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    protected static final int CAMERA_PERMISSIONS_REQUEST = 1;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * 加载布局
     *
     * @return 布局资源ID
     */
    protected abstract int getLayoutId();

    public void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    protected abstract void afterCreate(Bundle savedInstanceState);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //恢复Fragment保存的隐藏显示状态
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // getBoolean returns false when the key is absent, so a bundle without it leads to
            // show.
            if (savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN)) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }

        // Created once; onDestroyView only clears it, so a view recreated without a new onCreate
        // can add to it again.
        mDisposable = new CompositeDisposable();
    }

    public void addSubscription(Disposable disposable) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        //注意解绑
        mDisposable.clear();
        super.onDestroyView();
    }

    /**
     * 加载布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // afterCreate gets the same bundle, which is null on first creation and set when the
        // fragment is restored.
        afterCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

    //菜单项点击监听
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // android.R.id.home is the Up arrow in the action bar, so it acts like the back
                // button.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Toast显示
    public void makeToast(final String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    //错误处理
    public boolean shouldLoginAgain(String message) {
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        return ((BaseActivity) getActivity()).shouldLoginAgain(message);
    }
}
