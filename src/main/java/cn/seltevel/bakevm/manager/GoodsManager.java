/*
 * Keeps two lists of goods, the followed ones and the posted ones, for the rest of the app to
 * read. NoteManager matches note goods IDs against them. Both lists are null until they are set.
 */
package cn.seltevel.bakevm.manager;

import cn.seltevel.bakevm.pojo.Good;

import java.util.List;

/**
 * @desc 商品管理器，保存我关注的和我发布的商品
 */

public class GoodsManager {
    private static GoodsManager sGoodManager;

    private List<Good> myCatch;
    private List<Good> myPost;
    private GoodsManager() {
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static GoodsManager getInstance() {
        if (sGoodManager == null) {
            synchronized (GoodsManager.class) {
                if (sGoodManager == null) {
                    sGoodManager = new GoodsManager();
                }
            }

        }
        return sGoodManager;
    }


    public List<Good> getMyCatch() {
        return myCatch;
    }

    public void setMyCatch(List<Good> myCatch) {
        this.myCatch = myCatch;
    }

    public List<Good> getMyPost() {
        return myPost;
    }

    public void setMyPost(List<Good> myPost) {
        this.myPost = myPost;
    }
}
