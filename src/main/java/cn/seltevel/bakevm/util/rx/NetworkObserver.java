/*
 * Turns a subclass's onNext and onError into an RxJava Observer tied to one screen. wrapInstance
 * builds the Observer to subscribe with; its onSubscribe hands the Disposable to the host activity
 * or fragment, and its next and error events call back into this object.
 */
package cn.seltevel.bakevm.util.rx;

import android.util.Log;
import android.widget.Toast;

import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.base.BaseFragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer bound to a screen: its subscription is disposed with the screen, and errors are
 * shown as a toast unless the subclass handles them.
 */
public abstract class NetworkObserver<T> {
    private static final String TAG = "NetworkObserver";

    private BaseActivity mActivity;
    private BaseFragment mFragment;

    /**
     * Each constructor sets one host and leaves the other null.
     */
    public NetworkObserver(BaseActivity host) {
        mActivity = host;
    }

    public NetworkObserver(BaseFragment host) {
        mFragment = host;
    }

    public abstract void onNext(T t);

    /**
     * With a fragment host, the toast needs the fragment still attached to an activity. Otherwise
     * only the log entry is made.
     */
    public void onError(Throwable e) {
        Log.e(TAG, "onError: ", e);
        if (mActivity != null) {
            Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT).show();
        } else if (mFragment != null && mFragment.getActivity() != null) {
            Toast.makeText(mFragment.getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
        }
    }

    public Observer<T> wrapInstance() {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The Disposable is only registered, not disposed, here; the host decides when the
                // subscription ends.
                if (mActivity != null) {
                    mActivity.addDisposable(d);
                } else if (mFragment != null) {
                    mFragment.addDisposable(d);
                }
            }

            @Override
            public void onNext(T t) {
                NetworkObserver.this.onNext(t);
            }

            @Override
            public void onError(Throwable e) {
                NetworkObserver.this.onError(e);
            }

            // Completion is dropped, so subclasses get no signal when a stream ends without error.
            @Override
            public void onComplete() {
            }
        };
    }
}
