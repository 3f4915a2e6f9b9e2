/*
 * Contract for presenters that start and stop their work through two calls.
 */
package cn.seltevel.bakevm.base;

/**
 * 基本Presenter接口，可根据需要自行扩展
 */
public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
