package cn.seltevel.bakevm.base;

/**
 * 基本View接口，可根据需要自行扩展
 *
 */
public interface BaseView<T> {

    /**
     * @param presenter set
     */
    void setPresenter(T presenter);
}
