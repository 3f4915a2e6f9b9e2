/*
 * Observer with an empty onNext, leaving the other callbacks to subclasses.
 */
package cn.seltevel.bakevm.base;

import io.reactivex.Observer;

/**
 * RxJava2的基类Observer，onNext默认为空实现
 */
public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public void onNext(T t) {

    }

}
